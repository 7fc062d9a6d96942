/*
 * Function0 that finishes the held activity, cast to AlertasActivity for kind 0 and to
 * MensagensRespActivity for any other kind. It always returns Unit.INSTANCE, as Kotlin callers
 * expect from a lambda with no result.
 */
package br.com.cymera.crianca.responsavel;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AlertasMensagensSupplier implements Function0<Object> {
    public final int kind;
    public final AppCompatActivity activity;

    public AlertasMensagensSupplier(AppCompatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch(this.kind) {
            case 0:
                ((AlertasActivity) this.activity).finish();
                break;
            default:
                ((MensagensRespActivity) this.activity).finish();
        }
        return Unit.INSTANCE;
    }
}
