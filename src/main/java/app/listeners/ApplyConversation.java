package app.listeners;

import br.com.cymera.crianca.mensagens.RecadosApi;
import br.com.cymera.crianca.ui.MensagensActivity;

import kotlin.jvm.internal.Ref;

/**
 * On the UI thread it applies a conversation loaded by MensagemUiAction 1 to MensagensActivity
 * (title, messages and the no-internet flag) and rebuilds the list. A failed load keeps what the
 * screen already shows.
 */
public final class ApplyConversation implements Runnable {
    public final MensagensActivity activity;
    public final Ref.ObjectRef result;
    public final boolean hasNetwork;

    public ApplyConversation(MensagensActivity activity, Ref.ObjectRef result, boolean hasNetwork) {
        this.activity = activity;
        this.result = result;
        this.hasNetwork = hasNetwork;
    }

    @Override
    public final void run() {
        MensagensActivity a = this.activity;
        if (a.isFinishing() || a.isDestroyed()) {
            return;
        }
        a.semInternet = !this.hasNetwork;
        Object aberta = this.result.element;
        if (aberta instanceof RecadosApi.Aberta) {
            RecadosApi.Aberta conversa = (RecadosApi.Aberta) aberta;
            a.tituloConversa = conversa.getTitulo();
            a.mensagens = conversa.getMensagens();
        }
        a.atualizar();
    }
}
