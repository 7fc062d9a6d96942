package com.google.firebase.messaging;

import br.com.cymera.crianca.mensagens.RecadosApi;
import br.com.cymera.crianca.ui.MensagensActivity;

import kotlin.jvm.internal.Ref;

/**
 * The app's own Runnable (the package name comes from the build that shipped it): on the UI thread
 * it applies a conversation loaded by MensagemUiAction 1 to MensagensActivity (title, messages and
 * the no-internet flag) and rebuilds the list. A failed load keeps what the screen already shows.
 */
public final class t_2 implements Runnable {
    public final MensagensActivity activity;
    public final Ref.ObjectRef result;
    public final boolean hasNetwork;

    public t_2(MensagensActivity activity, Ref.ObjectRef result, boolean hasNetwork) {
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
