/*
 * Function0 that opens a screen from PainelActivity: kind 0 starts MensagensRespActivity and any
 * other kind starts AlertasActivity. The second activity is only the Intent's context, and the
 * first activity is the one that calls startActivity. invoke always returns Unit.INSTANCE.
 */
package br.com.cymera.crianca.responsavel;

import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PainelPairSupplier implements Function0<Object> {
    public final int kind;
    public final PainelActivity first;
    public final PainelActivity second;

    public PainelPairSupplier(PainelActivity first, PainelActivity second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        switch(this.kind) {
            case 0:
                this.first.startActivity(new Intent(this.second, MensagensRespActivity.class));
                break;
            default:
                this.first.startActivity(new Intent(this.second, AlertasActivity.class));
        }
        return Unit.INSTANCE;
    }
}
