package br.com.cymera.crianca.responsavel;

import kotlin.jvm.functions.Function0;

public final class PainelSupplier implements Function0<Object> {
    public final int kind;
    public final PainelActivity activity;

    public PainelSupplier(PainelActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // 0 requests notifications, 1 SMS, 2 opens overlay settings, 3 battery settings; any other
        // kind runs sairConta.
        switch(this.kind) {
            case 0:
                return PainelActivity.pedirPermissaoNotificacoes(this.activity);
            case 1:
                return PainelActivity.pedirPermissaoSms(this.activity);
            case 2:
                return PainelActivity.abrirPermissaoSobreposicao(this.activity);
            case 3:
                return PainelActivity.abrirConfigBateria(this.activity);
            default:
                return PainelActivity.sairConta(this.activity);
        }
    }
}
