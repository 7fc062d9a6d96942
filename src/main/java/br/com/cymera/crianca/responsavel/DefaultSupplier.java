/*
 * Function0 with no captured state: kind 0 returns ConversaRespActivity.emptyAction(), and every
 * other kind does nothing and returns Unit.INSTANCE.
 */
package br.com.cymera.crianca.responsavel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DefaultSupplier implements Function0<Object> {
    public final int kind;

    public DefaultSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch(this.kind) {
            case 0:
                return ConversaRespActivity.emptyAction();
            default:
                return Unit.INSTANCE;
        }
    }
}
