/*
 * Forces the speaker on for an outgoing call and restores it afterwards. pedir saves the prior
 * speaker state, turns the speaker on and starts a daemon thread. That thread polls the audio mode
 * every 500 ms for up to 30 s (60 polls) until MODE_IN_CALL, turns the speaker on again, keeps
 * polling until the call leaves that mode, then calls aoDesligar. The volatile pedido and anterior
 * are shared between callers and the thread, and both public methods are synchronized.
 */
package br.com.cymera.crianca.voz

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Log

/**
 * Viva-voz da ligacao de socorro: quem atende ouve o ambiente e a crianca nao precisa segurar o
 * aparelho no ouvido.
 */
object VivaVoz {

    private const val TAG = "GkVivaVoz"

    /** Quanto esperar a chamada pedida entrar em curso. */
    private const val ESPERA_CHAMADA_MS = 30_000L
    private const val PASSO_MS = 500L

    /** Ha um viva-voz pedido e ainda nao desfeito. */
    @Volatile private var pedido = false

    /** Estado do alto-falante antes do pedido, para desfazer. */
    @Volatile private var anterior: Boolean? = null

    private fun audio(ctx: Context): AudioManager? =
        ctx.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    /**
     * Liga o alto-falante para a chamada que vai ser colocada agora, e de novo quando ela entrar em
     * curso (o sistema escolhe a rota do audio nesse momento). Quando a chamada termina, ou nao
     * comeca em [ESPERA_CHAMADA_MS], desfaz com [aoDesligar].
     */
    @Synchronized
    fun pedir(ctx: Context) {
        val app = ctx.applicationContext
        val am = audio(app) ?: return
        @Suppress("DEPRECATION")
        if (!pedido) anterior = am.isSpeakerphoneOn
        pedido = true
        ligarAltoFalante(am)
        Thread({
            runCatching { acompanhar(app, am) }.onFailure { Log.w(TAG, "acompanhamento da chamada parou: ${it.message}") }
        }, "gk-viva-voz").apply { isDaemon = true }.start()
    }

    /** Desfaz o viva-voz pedido: devolve o alto-falante ao que era antes. */
    @Synchronized
    fun aoDesligar(ctx: Context) {
        // The guard makes undo run once: the thread's final call after a manual aoDesligar does
        // nothing.
        if (!pedido) return
        pedido = false
        val am = audio(ctx) ?: return
        runCatching {
            if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice()
            @Suppress("DEPRECATION")
            am.isSpeakerphoneOn = anterior ?: false
        }.onFailure { Log.w(TAG, "nao consegui desfazer o viva-voz: ${it.message}") }
        anterior = null
    }

    private fun ligarAltoFalante(am: AudioManager) {
        runCatching {
            if (Build.VERSION.SDK_INT >= 31) {
                am.availableCommunicationDevices
                    .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    ?.let { am.setCommunicationDevice(it) }
            }
            @Suppress("DEPRECATION")
            am.isSpeakerphoneOn = true
        }.onFailure { Log.w(TAG, "nao consegui ligar o viva-voz: ${it.message}") }
    }

    /** Espera a chamada entrar em curso, reaplica o viva-voz e desfaz quando ela termina. */
    private fun acompanhar(app: Context, am: AudioManager) {
        val limite = System.currentTimeMillis() + ESPERA_CHAMADA_MS
        while (pedido && am.mode != AudioManager.MODE_IN_CALL && System.currentTimeMillis() < limite) {
            Thread.sleep(PASSO_MS)
        }
        // If the request was undone while waiting, the restore already happened, so the thread
        // just leaves.
        if (!pedido) return
        if (am.mode == AudioManager.MODE_IN_CALL) {
            ligarAltoFalante(am)
            while (pedido && am.mode == AudioManager.MODE_IN_CALL) Thread.sleep(PASSO_MS)
        }
        // Reached when the call ended or never started within the wait.
        aoDesligar(app)
    }
}
