/*
 * Function0 that forwards to one of ConversaRespActivity's static click handlers for the held
 * activity: kind 0 onBackClick, kind 1 onSendTextClick, and every other kind onSpeakClick. It
 * returns the handler's result as is.
 */
package br.com.cymera.crianca.responsavel;

import kotlin.jvm.functions.Function0;

public final class ConversaRespSupplier implements Function0<Object> {
    public final int kind;
    public final ConversaRespActivity activity;

    public ConversaRespSupplier(ConversaRespActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch(this.kind) {
            case 0:
                return ConversaRespActivity.onBackClick(this.activity);
            case 1:
                return ConversaRespActivity.onSendTextClick(this.activity);
            default:
                return ConversaRespActivity.onSpeakClick(this.activity);
        }
    }
}
