/*
 * Runs one screen action on the messages activity, chosen by mode: 0 scrolls to the bottom, 1
 * fetches the conversation and hands it to the UI thread, 2 finishes recording, 3 to 5 show
 * failure or pending-audio notices, and any other mode shows the generic failure notice.
 */
package app.listeners

import android.view.View
import br.com.cymera.crianca.R
import br.com.cymera.crianca.mensagens.RecadosApi
import br.com.cymera.crianca.ui.MensagensActivity
import texts.PermissionText
import app.network.NetworkAnchor
import kotlin.jvm.internal.Ref

class MensagemUiAction(private val activity: MensagensActivity, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                activity.rolagem.fullScroll(View.FOCUS_DOWN)
                return
            }
            1 -> {
                // com rede, recarrega a conversa e entrega o resultado a thread de UI.
                val hasNetwork = runCatching {
                    // Any failure while reading the network counts as offline.
                    NetworkAnchor.currentNetwork(activity).kind != "sem_rede"
                }.getOrDefault(false)
                // Stays null when offline or when the conversation cannot be resolved or opened;
                // hasNetwork is passed along so ApplyConversation receives both signals.
                val trocadas = Ref.ObjectRef<Any?>()
                if (hasNetwork) {
                    // A cached id is reused; otherwise the default conversation is resolved and
                    // stored, so a failed lookup stores null and the next run tries again.
                    val conversaId = activity.conversaId
                        ?: runCatching { RecadosApi.conversaPadraoBloqueante(activity) }.getOrNull()
                    activity.conversaId = conversaId
                    if (conversaId != null) {
                        trocadas.element = runCatching { RecadosApi.abrir(activity, conversaId) }.getOrNull()
                    }
                }
                activity.runOnUiThread(ApplyConversation(activity, trocadas, hasNetwork))
                return
            }
            2 -> {
                activity.terminarGravacao(true)
                return
            }
            3 -> {
                activity.mostrarAviso(PermissionText.texto(activity, "msg_falhou", R.string.msg_falhou))
                return
            }
            4 -> {
                activity.mostrarAviso(PermissionText.texto(activity, "msg_gravar_falhou", R.string.msg_gravar_falhou))
                return
            }
            5 -> {
                // marca o audio como pendente, avisa e atualiza a tela.
                activity.audioPendente = true
                activity.mostrarAviso(PermissionText.texto(activity, "msg_audio_pendente", R.string.msg_audio_pendente))
                activity.atualizar()
                return
            }
            else -> {
                activity.mostrarAviso(PermissionText.texto(activity, "msg_falhou", R.string.msg_falhou))
                return
            }
        }
    }
}
