package br.com.cymera.crianca.mensagens

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.io.File

/**
 * Grava o recado de voz da criança.
 *
 * [MediaRecorder] num AAC (.m4a) baixinho e mono. Máximo [MAX_MS]: ao chegar
 * nele chama o callback `aoMaximo` passado a [iniciar].
 */
class GravadorAudio(private val ctx: Context) {

    data class Resultado(val arquivo: File, val segundos: Int)

    private var rec: MediaRecorder? = null
    private var arquivo: File? = null
    private var inicioEm = 0L

    val gravando: Boolean get() = rec != null

    /** Começa a gravar. Chama [aoMaximo] se bater no limite sozinho. */
    fun iniciar(aoMaximo: () -> Unit): Boolean {
        // If a recording is already running, this returns true without starting a new one or
        // registering the new aoMaximo.
        if (rec != null) return true
        val f = File(ctx.cacheDir, "recado_${System.currentTimeMillis()}.m4a")
        var criado: MediaRecorder? = null
        return runCatching {
            val r = if (Build.VERSION.SDK_INT >= 31) {
                android.media.MediaRecorder(ctx)
            } else {
                @Suppress("DEPRECATION") android.media.MediaRecorder()
            }
            criado = r
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(16000)
            r.setAudioChannels(1)
            r.setAudioEncodingBitRate(24000) // bem baixinho; ~180 KB por minuto
            r.setMaxDuration(MAX_MS)
            r.setOutputFile(f.absolutePath)
            r.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    // An exception from aoMaximo is caught so it cannot break the recorder.
                    runCatching { aoMaximo() }
                }
            }
            r.prepare()
            r.start()
            rec = r
            arquivo = f
            inicioEm = SystemClock.elapsedRealtime()
            true
        }.onFailure {
            Log.w(TAG, "nao consegui gravar: ${it.message}")
            // The recorder created above is released first.
            // On failure the partial file is deleted and the state is cleared, so gravando stays
            // false.
            runCatching { criado?.release() }
            runCatching { f.delete() }
            rec = null
            arquivo = null
        }.getOrDefault(false)
    }

    /**
     * Para e devolve o áudio — ou null se não houve gravação / foi curta demais.
     * DESCARTA o arquivo se deu errado.
     */
    fun parar(): Resultado? {
        val r = rec ?: return null
        val f = arquivo
        val duracao = SystemClock.elapsedRealtime() - inicioEm
        // The fields are cleared before stop, so a failing stop still leaves the object ready to
        // record again.
        rec = null
        arquivo = null
        val ok = runCatching { r.stop() }.onFailure {
            Log.w(TAG, "stop falhou (gravacao vazia?): ${it.message}")
        }.isSuccess
        runCatching { r.release() }
        // Recordings shorter than MINIMO_MS, or files under 200 bytes, are treated as empty and
        // deleted.
        return if (ok && f != null && duracao >= MINIMO_MS && f.exists() && f.length() >= 200L) {
            // Rounds to whole seconds, from 1 to 60. For example, 1499 ms gives 1 s, 1500 ms gives
            // 2 s, and 60000 ms gives 60 s.
            Resultado(f, ((duracao + 500) / 1000).toInt().coerceIn(1, 60))
        } else {
            runCatching { f?.delete() }
            null
        }
    }

    /** Cancela e joga o arquivo fora. */
    fun cancelar() {
        val r = rec ?: return
        val f = arquivo
        rec = null
        arquivo = null
        runCatching { r.stop() }
        runCatching { r.release() }
        runCatching { f?.delete() }
    }

    companion object {
        private const val TAG = "GkGravador"
        const val MINIMO_MS = 800L
        const val MAX_MS = 60_000
    }
}
