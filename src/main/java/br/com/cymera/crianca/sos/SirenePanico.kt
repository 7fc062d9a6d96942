package br.com.cymera.crianca.sos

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
 * A single process-wide siren: all state lives here and both tocar and parar are synchronized on
 * this object.
 */
object SirenePanico {

    private const val TAG = "GkSirene"

    /** Não toca pra sempre: o próprio aparelho corta em 2 minutos se ninguém desligar. */
    private const val DURACAO_MAX_MS = 120_000L

    /** Janela global de [DURACAO_MAX_MS]: cada toque afirmativo empurra o fim pra mais 2min. */
    @Volatile private var pararEm: Long = 0L

    @Volatile private var player: MediaPlayer? = null

    /** Volume do alarme de antes, pra restaurar ao parar. */
    @Volatile private var volumeAnterior: Int? = null

    /** Vibrador padrão do aparelho, ou null se não houver. */
    private fun vibrador(context: Context): Vibrator? = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            context.getSystemService(Vibrator::class.java)
        }
    }.getOrNull()

    /** Vibração independente do try do MediaPlayer — vale até no silencioso total. */
    private fun vibrarForte(context: Context) {
        runCatching {
            // Zero delay, then three 700 ms pulses with 300 ms gaps, then a 900 ms pause; repeat
            // index 0 loops the whole pattern.
            val padrao = longArrayOf(0, 700, 300, 700, 300, 700, 900)
            // Repete o padrão desde o início até ser cancelado em parar.
            vibrador(context)?.vibrate(VibrationEffect.createWaveform(padrao, 0))
        }
    }

    val tocando: Boolean
        get() = player != null

    @Synchronized
    fun tocar(ctx: Context, sosRef: String?) {
        val context = ctx.applicationContext
        // Empurra o limite de 2 min a partir de AGORA — cada toque vale.
        pararEm = System.currentTimeMillis() + DURACAO_MAX_MS
        // Quem já toca continua exatamente como estava.
        if (player != null) return

        // Vibração primeiro: não depende de MediaPlayer/audio focus que pode falhar
        // e abortar o catch antes de o aparelho vibrar.
        vibrarForte(context)

        var criado: MediaPlayer? = null
        val ok = runCatching {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Captured before forcing the maximum, so parar can restore the user's own level.
            // A second tocar after a failed playback keeps the level saved by the first.
            if (volumeAnterior == null) volumeAnterior = am.getStreamVolume(AudioManager.STREAM_ALARM)
            am.setStreamVolume(
                AudioManager.STREAM_ALARM,
                am.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                0,
            )

            // Falls back to the ringtone URI when no alarm sound is set.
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
                prepare()
                start()
            }
            // Assigned only after start succeeds; on any failure player stays null and tocando
            // reads false.
            player = mp
        }.onFailure {
            Log.w(TAG, "nao consegui tocar a sirene: ${it.message}")
            runCatching { criado?.release() }
        }.isSuccess

        SosRelato.registrar(
            context,
            canal = "sirene",
            estado = if (ok) "enviado" else "falhou",
            sosRef = sosRef,
            detalhe = if (ok) {
                "alarme tocando no proprio aparelho, no canal de alarme (toca no silencioso)"
            } else {
                "o aparelho nao conseguiu tocar o alarme; a vibracao foi acionada mesmo assim"
            },
        )

        // Watchdog: no limite da janela global, encerra (limpo via parar).
        runCatching {
            Thread({
                startCommandTask(this, context)
            }, "gk-sirene-relogio").apply { isDaemon = true }.start()
        }
    }

    /** O watchdog de [tocar], na thread própria: no fim da janela de 2 min, chama [parar]. */
    @JvmStatic
    fun startCommandTask(sirene: SirenePanico, context: Context) {
        // Checks once a second, so playback stops up to about 1 s after the deadline. If
        // playback failed, the vibration and the forced volume still end there. parar clears
        // pararEm, so the thread ends once someone else has stopped the siren.
        while (System.currentTimeMillis() < sirene.pararEm) {
            runCatching { Thread.sleep(1000) }
        }
        // parar is synchronized, so this waits for any tocar or parar already running.
        if (sirene.pararEm != 0L) sirene.parar(context)
    }

    @Synchronized
    fun parar(ctx: Context) {
        val context = ctx.applicationContext
        // Parar é limpo: zera o limite global e só então encerra.
        pararEm = 0L
        runCatching {
            player?.run {
                if (isPlaying) stop()
                release()
            }
        }.onFailure { Log.w(TAG, "falha ao parar a sirene: ${it.message}") }
        // Cleared even when stop or release threw, so the next tocar builds a fresh player.
        player = null
        // Devolve o volume do alarme ao que era antes.
        runCatching {
            volumeAnterior?.let { vol ->
                val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                am.setStreamVolume(AudioManager.STREAM_ALARM, vol, 0)
            }
        }
        // Cleared so a later parar without a new tocar does not restore an older level.
        volumeAnterior = null
        // Cala o motor da vibração de pânico em curso.
        runCatching {
            vibrador(context)?.cancel()
        }
    }
}
