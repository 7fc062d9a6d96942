package br.com.cymera.crianca.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Posicao rapida para o socorro e o check-in, pelo cliente de localizacao do Play services.
 * Cada pedido chama o callback UMA vez: com a posicao, ou com null quando o prazo acaba.
 */
object LocalizacaoRapida {

    private const val TAG = "GkPosicao"

    /** Pausa entre dois pedidos sem resposta do [insistir]. */
    private const val PAUSA_INSISTENCIA_MS = 5_000L

    private val main = Handler(Looper.getMainLooper())

    /**
     * Pede a posicao atual e espera ate [waitMs]. Uma ultima posicao conhecida de no maximo
     * [maxAgeMs] tambem serve (0 = so a atual). O callback roda na thread principal. Se o pedido
     * em si falhar (por exemplo sem permissao), a excecao sobe e o callback nao e chamado.
     */
    @SuppressLint("MissingPermission")
    fun obter(ctx: Context, waitMs: Long, maxAgeMs: Long = 0L, callback: (Location?) -> Unit) {
        val app = ctx.applicationContext
        val feito = AtomicBoolean(false)
        val prazo = Runnable {
            if (feito.compareAndSet(false, true)) callback(null)
        }
        val entregar = { local: Location ->
            if (feito.compareAndSet(false, true)) {
                main.removeCallbacks(prazo)
                callback(local)
            }
        }
        try {
            val fused = LocationServices.getFusedLocationProviderClient(app)
            if (maxAgeMs > 0) {
                fused.lastLocation.addOnCompleteListener { t ->
                    val ultima = runCatching { t.result }.getOrNull()
                    if (ultima != null && idadeMs(ultima) <= maxAgeMs) entregar(ultima)
                }
            }
            fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnCompleteListener { t -> runCatching { t.result }.getOrNull()?.let(entregar) }
        } catch (e: Throwable) {
            // Nada foi pedido: quem chamou decide seguir sem posicao, e o prazo nao chama de novo.
            feito.set(true)
            throw e
        }
        if (!feito.get()) main.postDelayed(prazo, waitMs)
    }

    /**
     * Insiste pela posicao atual ate ela chegar ou ate [windowMs] acabar, e entao chama o callback
     * uma vez (null = nenhuma posicao na janela). O callback roda numa thread propria, fora da
     * principal, porque quem o usa ainda vai a rede.
     */
    @SuppressLint("MissingPermission")
    fun insistir(ctx: Context, windowMs: Long, callback: (Location?) -> Unit) {
        val app = ctx.applicationContext
        val fim = SystemClock.elapsedRealtime() + windowMs
        val feito = AtomicBoolean(false)
        val entregar = { local: Location? ->
            if (feito.compareAndSet(false, true)) {
                Thread({
                    runCatching { callback(local) }.onFailure { Log.w(TAG, "quem pediu a posicao falhou: ${it.message}") }
                }, "gk-posicao-insistir").apply { isDaemon = true }.start()
            }
        }
        val fused = runCatching { LocationServices.getFusedLocationProviderClient(app) }.getOrNull()
        lateinit var pedir: Runnable
        pedir = Runnable {
            if (feito.get()) return@Runnable
            val pedido = runCatching {
                fused!!.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null).addOnCompleteListener { t ->
                    val local = runCatching { t.result }.getOrNull()
                    if (local != null) entregar(local)
                    else if (SystemClock.elapsedRealtime() + PAUSA_INSISTENCIA_MS < fim) main.postDelayed(pedir, PAUSA_INSISTENCIA_MS)
                }
            }
            if (pedido.isFailure) {
                Log.w(TAG, "pedido de posicao falhou: ${pedido.exceptionOrNull()?.message}")
                if (SystemClock.elapsedRealtime() + PAUSA_INSISTENCIA_MS < fim) main.postDelayed(pedir, PAUSA_INSISTENCIA_MS)
            }
        }
        main.post(pedir)
        main.postDelayed({
            main.removeCallbacks(pedir)
            entregar(null)
        }, windowMs)
    }

    /** Idade da posicao pelo relogio monotono; sem ele, pelo relogio de parede. */
    private fun idadeMs(local: Location): Long =
        if (local.elapsedRealtimeNanos > 0) {
            (SystemClock.elapsedRealtimeNanos() - local.elapsedRealtimeNanos) / 1_000_000L
        } else {
            System.currentTimeMillis() - local.time
        }
}
