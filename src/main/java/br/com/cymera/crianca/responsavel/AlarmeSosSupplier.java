/*
 * Kotlin Function0 that runs one of AlarmeSosActivity's static actions on the held activity,
 * chosen by kind: 0 assumirAcao, 1 ligarAcao, 2 mapaAcao, and any other value silenciarAcao.
 * invoke returns whatever that action returns, unchanged.
 */
package br.com.cymera.crianca.responsavel;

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
        switch(this.kind) {
            case 0:
                return AlarmeSosActivity.assumirAcao(this.activity);
            case 1:
                return AlarmeSosActivity.ligarAcao(this.activity);
            case 2:
                return AlarmeSosActivity.mapaAcao(this.activity);
            default:
                return AlarmeSosActivity.silenciarAcao(this.activity);
        }
    }
}
