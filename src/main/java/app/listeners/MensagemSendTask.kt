package app.listeners

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import br.com.cymera.crianca.R
import br.com.cymera.crianca.mensagens.CaixaLocal
import br.com.cymera.crianca.mensagens.RecadosApi
import br.com.cymera.crianca.sos.CanalSms
import br.com.cymera.crianca.sos.FilaOffline
import br.com.cymera.crianca.sos.SosNotifyRunnable
import br.com.cymera.crianca.ui.MensagensActivity
import texts.PermissionText
import org.json.JSONObject

class MensagemSendTask(private val activity: MensagensActivity, private val payload: String?, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            // Performs blocking network calls, so this mode must run off the UI thread. UI work is
            // posted with runOnUiThread.
            0 -> {
                // Mode 0 is always built with the text to send.
                val payload: String = payload ?: return
                // garante a conversa padrao (resolve uma vez e guarda na activity).
                var conversaId = activity.conversaId
                if (conversaId == null) {
                    // The resolved conversation is stored on the activity so later sends skip the
                    // lookup. If the lookup fails, response stays null and the SMS fallback below
                    // runs.
                    conversaId = runCatching { RecadosApi.conversaPadraoBloqueante(activity) }.getOrNull()
                }
                activity.conversaId = conversaId
                val response = conversaId?.let { RecadosApi.enviarTexto(activity, it, payload) }
                // a mensagem chegou ao servidor: recarrega a conversa no executor.
                if (response != null && response.isOk()) {
                    Log.i("GkMensagensTela", "texto enviado ao servidor")
                    // Reloading is mode 1 of MensagemUiAction, which also does network I/O, so it
                    // goes to the executor rather than the UI thread.
                    activity.recarregar()
                } else if (response != null && response.code != -1) {
                    // nao e falha de rede: o servidor recusou. Nao vale virar SMS.
                    activity.runOnUiThread(MensagemUiAction(activity, 3))
                } else {
                    // ===== FALLBACK POR SMS =====
                    // Sem rede (codigo -1): manda o texto pelo chip e guarda na fila offline.
                    // Se o SMS falhar, a fila offline ainda vale.
                    val vaiPorSms = runCatching {
                        CanalSms.enviarParaOPrimeiro(
                            activity,
                            "GUARDIAO MSG de ${CanalSms.nomeCurto(activity)}: $payload",
                            null,
                            "mensagem",
                        )
                    }.getOrDefault(false)
                    val body = JSONObject().put("corpo", payload)
                    if (conversaId != null) body.put("conversa", conversaId)
                    // The message is queued offline whatever the SMS result, so it still reaches
                    // the server once the network returns.
                    val offlineId = FilaOffline.guardar(activity, "recados/enviar", body)
                    // registra a mensagem na caixa local como pendente de envio.
                    CaixaLocal.adicionar(
                        activity,
                        CaixaLocal.Item(
                            "sms-out-${System.currentTimeMillis()}",
                            "sms_out",
                            "",
                            payload,
                            System.currentTimeMillis(),
                            true,
                            offlineId,
                        ),
                    )
                    // The SMS outcome is passed on so the notice can tell whether the text went
                    // out by SMS.
                    activity.runOnUiThread(SosNotifyRunnable(activity, vaiPorSms, 2))
                }
            }
            else -> {
                // toca o audio recebido.
                if (activity.isFinishing || activity.isDestroyed) return
                if (payload == null) {
                    // sem audio para tocar — avisa que deu errado.
                    activity.mostrarAviso(PermissionText.texto(activity, "msg_audio_falhou", R.string.msg_audio_falhou))
                    return
                }
                var criado: MediaPlayer? = null
                runCatching {
                    val mp = MediaPlayer()
                    criado = mp
                    mp.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    )
                    mp.setDataSource(payload)
                    mp.setOnPreparedListener(AudioPreparedListener(activity))
                    mp.setOnCompletionListener(AudioCompletionListener(activity))
                    mp.setOnErrorListener(AudioErrorListener(activity))
                    // Prepares asynchronously, so the caller never blocks on loading payload.
                    // Errors during preparation go to the error listener rather than to this
                    // catch.
                    mp.prepareAsync()
                    // Stored only after every setup call succeeded; a failed setup leaves the
                    // previous player in place.
                    activity.player = mp
                }.exceptionOrNull()?.let {
                    Log.w("GkMensagensTela", "nao consegui tocar: ${it.message}")
                    runCatching { criado?.release() }
                    activity.mostrarAviso(PermissionText.texto(activity, "msg_audio_falhou", R.string.msg_audio_falhou))
                }
            }
        }
    }
}
