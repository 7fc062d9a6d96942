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
        // context must be a FilhoActivity for kind 0, a ConversaRespActivity for 1 and a
        // VigiaResponsavelService otherwise.
        switch(this.kind) {
            case 0:
                FilhoActivity$localizar$1.conferirAoVivoAcao((FilhoActivity)this.context);
                break;
            case 1:
                ConversaRespActivity.scrollToEnd((ConversaRespActivity)this.context);
                break;
            default:
                VigiaResponsavelService.onRedeVoltou((VigiaResponsavelService) this.context);
        }
    }
}
