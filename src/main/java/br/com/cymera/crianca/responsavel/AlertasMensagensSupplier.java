package br.com.cymera.crianca.responsavel;

import g.k_2;

import kotlin.jvm.functions.Function0;

public final class AlertasMensagensSupplier implements Function0<Object> {
    public final int kind;
    public final k_2 activity;

    public AlertasMensagensSupplier(k_2 activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // activity must be an AlertasActivity for kind 0 and a MensagensRespActivity otherwise, or
        // the cast throws ClassCastException.
        switch(this.kind) {
            case 0:
                return AlertasActivity.voltar((AlertasActivity) this.activity);
            default:
                return MensagensRespActivity.fechar((MensagensRespActivity) this.activity);
        }
    }
}
