/*
 * Runnable that picks one of three calls by kind. Kind 0 runs FilhoActivity.conferirAoVivo, kind 1
 * scrolls ConversaRespActivity to its end, and any other kind pulses VigiaResponsavelService with
 * the reason "rede_voltou". The context must be the class that its kind casts to.
 */
package br.com.cymera.crianca.responsavel;

import android.content.ContextWrapper;

public final class ActivityRunnable implements Runnable {
    public final int kind;
    public final ContextWrapper context;

    public ActivityRunnable(ContextWrapper context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        switch(this.kind) {
            case 0:
                ((FilhoActivity) this.context).conferirAoVivo();
                break;
            case 1:
                ConversaRespActivity.scrollToEnd((ConversaRespActivity)this.context);
                break;
            default:
                ((VigiaResponsavelService) this.context).pulsarAgora("rede_voltou");
        }
    }
}
