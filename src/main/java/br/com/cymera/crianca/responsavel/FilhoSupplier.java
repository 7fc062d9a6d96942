package br.com.cymera.crianca.responsavel;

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
        // 0 runs acaoAssumir, 1 acaoAbrirMapa, 2 acaoLigar, 3 acaoLocalizar; any other kind runs
        // acaoFinalizar.
        switch(this.kind) {
            case 0:
                return FilhoActivity.acaoAssumir(this.activity);
            case 1:
                return FilhoActivity.acaoAbrirMapa(this.activity);
            case 2:
                return FilhoActivity.acaoLigar(this.activity);
            case 3:
                return FilhoActivity.acaoLocalizar(this.activity);
            default:
                return FilhoActivity.acaoFinalizar(this.activity);
        }
    }
}
