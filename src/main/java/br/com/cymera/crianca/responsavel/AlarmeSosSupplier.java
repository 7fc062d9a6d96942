package br.com.cymera.crianca.responsavel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AlarmeSosSupplier implements Function0<Object> {
    public final int kind;
    public final AlarmeSosActivity activity;

    public AlarmeSosSupplier(AlarmeSosActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // 0 runs assumirAcao, 1 ligarAcao, 2 mapaAcao; any other kind runs silenciarAcao.
        switch(this.kind) {
            case 0:
                this.activity.assumir();
                break;
            case 1:
                this.activity.ligar();
                break;
            case 2:
                this.activity.mapa();
                break;
            default:
                this.activity.silenciar();
        }
        return Unit.INSTANCE;
    }
}
