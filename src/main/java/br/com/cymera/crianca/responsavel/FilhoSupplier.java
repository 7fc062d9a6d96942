/*
 * Function0 that runs one FilhoActivity action chosen by kind: 0 assumir, 1 abrirMapa, 2 ligar, 3
 * localizar, and any other kind finishes the activity. It returns Unit.INSTANCE in every case, so
 * callers get no result from the action itself.
 */
package br.com.cymera.crianca.responsavel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class FilhoSupplier implements Function0<Object> {
    public final int kind;
    public final FilhoActivity activity;

    public FilhoSupplier(FilhoActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch(this.kind) {
            case 0:
                this.activity.assumir();
                break;
            case 1:
                this.activity.abrirMapa();
                break;
            case 2:
                this.activity.ligar();
                break;
            case 3:
                this.activity.localizar();
                break;
            default:
                this.activity.finish();
        }
        return Unit.INSTANCE;
    }
}
