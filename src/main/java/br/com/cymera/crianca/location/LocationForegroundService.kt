package br.com.cymera.crianca.location

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import app.motion.MotionDetector
import br.com.cymera.crianca.R
import api.ApiClient
import org.json.JSONObject
import prefs.AppPrefs
import texts.PermissionText

/**
 * O servico de localizacao da crianca, em primeiro plano: manda a posicao (`loc`) quando o
 * detector de movimento dispara e, sem movimento, a cada [TETO_MS]. [vivo] diz se ele esta
 * rodando (relatorio de saude).
 */
class LocationForegroundService : Service() {

    companion object {
        private const val TAG = "GkLocalizacao"

        /** Teto por tempo: sem disparo do detector nesse periodo, a posicao sai assim mesmo. */
        const val TETO_MS = 15 * 60_000L

        /** Quanto esperar pela posicao atual de cada envio. */
        private const val ESPERA_POSICAO_MS = 20_000L

        @Volatile
        var vivo = false
            private set

        /** Sobe o servico em primeiro plano (a tela inicial chama ao abrir). */
        fun iniciar(ctx: Context) {
            runCatching {
                ctx.applicationContext.startForegroundService(Intent(ctx.applicationContext, LocationForegroundService::class.java))
            }.onFailure { Log.w(TAG, "sistema recusou subir o servico de localizacao: ${it.message}") }
        }
    }

    private val relogio = Handler(Looper.getMainLooper())
    private var detector: MotionDetector? = null

    private val teto = object : Runnable {
        override fun run() {
            val d = detector
            if (d == null || !d.armed || System.currentTimeMillis() - d.lastEventTime >= TETO_MS) enviarPosicao("teto")
            relogio.postDelayed(this, TETO_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Sem primeiro plano (por exemplo sem permissao de localizacao) o servico para e vivo
        // fica false: a lista de saude ja pede a permissao.
        val noti = NotificationCompat.Builder(this, PermissionText.CANAL_LOCALIZACAO)
            .setContentTitle(PermissionText.resolve(this, "loc_notif_titulo", R.string.loc_notif_titulo))
            .setContentText(PermissionText.resolve(this, "loc_notif_corpo", R.string.loc_notif_corpo))
            .setSmallIcon(R.drawable.ic_notificacao)
            .setOngoing(true)
            .setSilent(true)
            .build()
        try {
            PermissionText.criarCanais(this)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(4302, noti, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else {
                startForeground(4302, noti)
            }
        } catch (e: Exception) {
            Log.w(TAG, "sistema recusou o primeiro plano: ${e.message}")
            stopSelf()
            return
        }
        vivo = true
        detector = MotionDetector(this).apply {
            listener = ServiceSupplier { enviarPosicao("movimento") }
            arm()
        }
        relogio.postDelayed(teto, TETO_MS)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Pega a posicao e manda ao servidor (`loc`), fora da thread principal. */
    private fun enviarPosicao(motivo: String) {
        val token = AppPrefs(this).deviceToken() ?: return
        runCatching {
            LocalizacaoRapida.obter(this, ESPERA_POSICAO_MS) { local ->
                if (local == null) {
                    Log.w(TAG, "sem posicao ($motivo)")
                    return@obter
                }
                val corpo = JSONObject()
                    .put("device_token", token)
                    .put("lat", local.latitude)
                    .put("lng", local.longitude)
                    .put("precisao_m", local.accuracy.toDouble())
                Thread({
                    runCatching { Log.i(TAG, "posicao ($motivo) enviada http=${ApiClient.post("loc", corpo).http}") }
                }, "gk-localizacao").apply { isDaemon = true }.start()
            }
        }.onFailure { Log.w(TAG, "pedido de posicao falhou ($motivo): ${it.message}") }
    }

    override fun onDestroy() {
        vivo = false
        detector?.listener = null
        relogio.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
