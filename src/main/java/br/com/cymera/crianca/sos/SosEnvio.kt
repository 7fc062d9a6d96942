package br.com.cymera.crianca.sos

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.Log
import api.ApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import prefs.AppPrefs
import java.util.concurrent.atomic.AtomicBoolean

object SosEnvio {
    private const val TAG = "GkSos"

    // Tempo máximo de espera pelo GPS antes de enviar o SOS mesmo sem coordenada.
    @Suppress("MagicNumber") private const val ESPERA_GPS_MS = 4_000L

    /** Resultado do POST do SOS — `sosId` existe só quando o backend devolveu o número. */
    data class Entregue(val ok: Boolean, val sosId: Long?)

    @SuppressLint("MissingPermission")
    fun disparar(
        ctx: Context,
        origem: String = "botao",
        aoTerminar: ((Boolean) -> Unit)? = null,
    ) {
        val context = ctx.applicationContext
        val deviceToken = AppPrefs(context).deviceToken()
        /**
         * An unpaired device sends nothing and queues nothing; the caller just gets false.
         */
        if (deviceToken == null) {
            Log.w(TAG, "SOS ignorado: aparelho nao pareado")
            responder(aoTerminar, false)
            return
        }

        // Garante um único POST mesmo se a corrida GPS × timeout chamar enviar duas vezes.
        val disparado = AtomicBoolean(false)

        /**
         * The first caller wins, whether the GPS result, the timeout or a failure. Later calls do
         * nothing.
         */
        fun enviar(location: Location?) {
            dispararEnvio(disparado, aoTerminar, context, origem, location)
        }

        val mainHandler = Handler(Looper.getMainLooper())
        val fused = runCatching { LocationServices.getFusedLocationProviderClient(context) }.getOrNull()

        // Fail-safe: se o GPS não chegar em ESPERA_GPS_MS, envia com a última
        // posição conhecida, se houver, ou sem coordenada.
        mainHandler.postDelayed(
            {
                if (!disparado.get()) {
                    // Reading the result of a task that has not finished throws, and that turns
                    // into a null location.
                    val ultima = runCatching { fused?.lastLocation?.result }.getOrNull()
                    Log.w(TAG, "GPS nao respondeu em ${ESPERA_GPS_MS}ms — enviando assim mesmo")
                    enviar(ultima)
                }
            },
            ESPERA_GPS_MS,
        )

        if (fused == null) {
            // Sends at once without coordinates; the pending timeout then finds disparado set.
            enviar(null)
            return
        }
        runCatching {
            fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnCompleteListener { t -> enviar(runCatching { t.result }.getOrNull()) }
        }.onFailure {
            Log.w(TAG, "sem permissao de localizacao — SOS segue sem coordenada", it)
            enviar(null)
        }
    }

    /** O enviar de [disparar]: só quem passa primeiro por [disparado] faz o POST, fora da MAIN thread. */
    @JvmStatic
    fun dispararEnvio(
        disparado: AtomicBoolean,
        aoTerminar: ((Boolean) -> Unit)?,
        context: Context,
        origem: String,
        location: Location?,
    ): Any {
        if (disparado.compareAndSet(false, true)) {
            CoroutineScope(Dispatchers.IO).launch {
                val resultado = enviarAgoraBloqueante(context, origem, location)
                responder(aoTerminar, resultado.ok) // MAIN thread pra quem mostra UI
            }
        }
        return Unit
    }

    /** Avisa quem disparou se o SOS saiu, na MAIN thread. */
    private fun responder(aoTerminar: ((Boolean) -> Unit)?, ok: Boolean) {
        if (aoTerminar == null) return
        Handler(Looper.getMainLooper()).post { notificarResposta(aoTerminar, ok) }
    }

    /** O que [responder] posta: avisa [aoTerminar] se o SOS saiu. */
    @JvmStatic
    fun notificarResposta(aoTerminar: (Boolean) -> Unit, ok: Boolean) {
        aoTerminar(ok)
    }

    /**
     * Envia o SOS AGORA e devolve quando o backend respondeu; se falhar, guarda
     * na fila offline. Roda em thread de background.
     */
    fun enviarAgoraBloqueante(ctx: Context, origem: String, location: Location?): Entregue {
        val context = ctx.applicationContext
        // No token means no POST and no offline queue entry.
        val deviceToken = AppPrefs(context).deviceToken() ?: return Entregue(false, null)
        return try {
            val body = JSONObject().put("device_token", deviceToken).put("origem", origem)
            if (location != null) {
                body.put("lat", location.latitude).put("lng", location.longitude)
            }
            val r = ApiClient.post("sos", body)
            Log.i(TAG, "SOS enviado origem=$origem http=${r.http} ok=${r.ok} coord=${if (location != null) "sim" else "nao"}")
            // Any non-ok response is queued for a later retry, while the result still reports
            // failure.
            if (!r.ok) {
                SosFila.guardar(context, origem, location?.latitude, location?.longitude)
            }
            // A missing or zero sos_id becomes null.
            Entregue(r.ok, r.json?.optLong("sos_id", 0L)?.takeIf { it > 0 })
        } catch (e: Throwable) {
            Log.w(TAG, "POST do SOS estourou — guardando na fila", e)
            // Guarded so a queue failure cannot escape this catch; the caller still gets false.
            runCatching { SosFila.guardar(context, origem, location?.latitude, location?.longitude) }
            Entregue(false, null)
        }
    }
}
