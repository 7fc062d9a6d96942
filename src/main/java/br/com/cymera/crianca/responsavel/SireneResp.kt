/*
 * Sounds an alarm siren on the alarm stream with a looping sound, a repeating vibration and the
 * alarm volume at maximum, and it undoes all three when stopped. tocar sets the deadline, starts
 * the vibration, saves and raises the volume, builds the looping MediaPlayer and then starts a
 * daemon thread that runs startCommandTask until the deadline passes. parar releases the player,
 * restores the saved volume and cancels the vibration. The volatile fields pararEm, player and
 * volumeAnterior are shared by tocar, parar and that thread, and tocar and parar are synchronized
 * on the object.
 */
package br.com.cymera.crianca.responsavel

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

/**
 * A sirene do SOS no celular do responsável, do mesmo jeito da sirene da criança
 * (sos/SirenePanico): o som de alarme em laço no canal de alarme (toca no silencioso), com o
 * volume do alarme no máximo, e a vibração forte. [parar] cala tudo e devolve o volume de antes.
 *
 * Uma sirene só no processo: o estado mora aqui e [tocar]/[parar] são sincronizados neste objeto.
 */
object SireneResp {

    private const val TAG = "GkSireneResp"

    /** Não toca pra sempre: corta sozinha em 2 minutos se ninguém silenciar. */
    private const val DURACAO_MAX_MS = 120_000L

    /** Fim da janela de [DURACAO_MAX_MS]; cada [tocar] empurra o fim pra mais 2 min. */
    @Volatile private var pararEm: Long = 0L

    @Volatile private var player: MediaPlayer? = null

    /** Volume do alarme de antes, pra restaurar ao parar. */
    @Volatile private var volumeAnterior: Int? = null

    /**
     * Returns null instead of throwing when the service lookup fails, so callers only need a null
     * check.
     */
    private fun vibrador(context: Context): Vibrator? = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 the vibrator is reached through VibratorManager; older versions get the
            // Vibrator service directly.
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            context.getSystemService(Vibrator::class.java)
        }
    }.getOrNull()

    @Synchronized
    fun tocar(ctx: Context) {
        val context = ctx.applicationContext
        // This runs before the early return, so calling tocar again while the sound plays still
        // pushes the deadline out by another 2 minutes, and the running watcher thread keeps
        // waiting.
        pararEm = System.currentTimeMillis() + DURACAO_MAX_MS
        // Quem já toca continua como estava.
        if (player != null) return

        // A vibração vem primeiro e não depende do MediaPlayer: vale até no silencioso total.
        runCatching {
            // Três pulsos de 700 ms com pausas de 300 ms e um respiro de 900 ms, repetidos até parar.
            val padrao = longArrayOf(0, 700, 300, 700, 300, 700, 900)
            // A repeat index of 0 loops the waveform from its first element, and the leading 0
            // starts the first pulse with no delay.
            vibrador(context)?.vibrate(VibrationEffect.createWaveform(padrao, 0))
        }

        var criado: MediaPlayer? = null
        runCatching {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Guardado antes de forçar o máximo, pra parar devolver o nível que o responsável usa;
            // um segundo tocar sem parar no meio não troca esse nível pelo máximo já forçado.
            if (volumeAnterior == null) volumeAnterior = am.getStreamVolume(AudioManager.STREAM_ALARM)
            // The flags value 0 changes the volume without showing any volume UI.
            am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)

            // Sem som de alarme configurado, usa o toque do telefone.
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            val mp = MediaPlayer().also { criado = it }.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                setDataSource(context, uri)
                isLooping = true
                // The synchronous prepare blocks the caller while the sound source loads, and it
                // runs while the object lock is held.
                prepare()
                start()
            }
            // Só depois do start: numa falha o player fica null.
            player = mp
        }.onFailure {
            Log.w(TAG, "nao consegui tocar a sirene: ${it.message}")
            // Releases a player that was built but failed partway, for example in prepare or
            // start, because player was never set to it.
            runCatching { criado?.release() }
        }

        // Relógio: no fim da janela, encerra (limpo, via parar).
        runCatching {
            // The thread gets this object so it can read pararEm. It is marked daemon so it does
            // not keep the process alive.
            Thread({ startCommandTask(this, context) }, "gk-sirene-resp-relogio").apply { isDaemon = true }.start()
        }
    }

    /**
     * O relógio da [sirene], na thread própria: confere uma vez por segundo e, passada a janela de
     * 2 min sem que ninguém tenha parado a sirene, chama [parar] (que cala também a vibração e
     * devolve o volume quando o som falhou). Um [parar] antes zera [pararEm] e a thread termina.
     */
    @JvmStatic
    fun startCommandTask(sirene: SireneResp, context: Context) {
        // The loop ends when the deadline passes or when parar sets pararEm to 0. A check once per
        // second means it can stop up to about 1 s late.
        while (System.currentTimeMillis() < sirene.pararEm) {
            runCatching { Thread.sleep(1000) }
        }
        // parar é sincronizado: espera um tocar ou parar que já esteja rodando.
        if (sirene.pararEm != 0L) sirene.parar(context)
    }

    @Synchronized
    fun parar(ctx: Context) {
        val context = ctx.applicationContext
        // Zeroing the deadline makes the watcher loop exit, and the watcher then skips its own
        // call to parar.
        pararEm = 0L
        runCatching {
            player?.run {
                if (isPlaying) stop()
                release()
            }
        }.onFailure { Log.w(TAG, "falha ao parar a sirene: ${it.message}") }
        player = null
        // Devolve o volume do alarme ao que era antes.
        runCatching {
            volumeAnterior?.let { vol ->
                val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                am.setStreamVolume(AudioManager.STREAM_ALARM, vol, 0)
            }
        }
        // Cleared so that the next tocar saves the volume that is current at that point.
        volumeAnterior = null
        // The vibration is cancelled even if no sound ever played, because tocar starts the
        // vibration separately from the player.
        runCatching { vibrador(context)?.cancel() }
    }
}
