/*
 * Click listener whose action depends on kind. Kind 0 hands the click to ConversaRespActivity's
 * audio-bubble handler. Kind 1 stops current audio in MensagensActivity, shows a loading notice
 * and fetches the bubble's audio on the activity's executor. Any other kind opens
 * LoginResponsavelActivity from PairingActivity. The activity and extra are cast for each kind, so
 * their runtime types must match the kind given to the constructor, or the click throws
 * ClassCastException.
 */
package br.com.cymera.crianca.responsavel;

import android.content.Intent;
import android.view.View;

import br.com.cymera.crianca.R;
import br.com.cymera.crianca.ui.MensagensActivity;
import br.com.cymera.crianca.ui.PairingActivity;

import androidx.appcompat.app.AppCompatActivity;
import app.listeners.AudioUrlFetcher;
import app.listeners.MessageBubble;
import texts.PermissionText;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final AppCompatActivity activity;
    /**
     * The type depends on kind: a Long audio id for kind 0, a MessageBubble for kind 1, and
     * otherwise a PairingActivity used as the Intent's context.
     */
    public final Object extra;

    public ActionClickListener(AppCompatActivity activity, Object extra, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.extra = extra;
    }

    @Override
    public final void onClick(View v) {
        switch(this.kind) {
            case 0:
                ConversaRespActivity.onAudioBubbleClick((ConversaRespActivity)this.activity, (Long)this.extra, v);
                break;
            case 1: {
                MensagensActivity mensagens = (MensagensActivity) this.activity;
                long audioId = ((MessageBubble) this.extra).audioId;
                mensagens.pararAudio();
                mensagens.mostrarAviso(
                        PermissionText.obter(mensagens, "msg_audio_carregando", R.string.msg_audio_carregando));
                // O áudio é carregado fora da thread principal.
                mensagens.executor.execute(new AudioUrlFetcher(mensagens, audioId));
                break;
            }
            default:
                ((PairingActivity) this.activity).startActivity(
                        new Intent((PairingActivity) this.extra, LoginResponsavelActivity.class));
        }
    }
}
