package br.com.cymera.crianca.responsavel

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import br.com.cymera.crianca.R
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Vigia do celular do RESPONSÁVEL: um foreground service cuja ÚNICA função é
 * materializar os pulsos sem depender de o aplicativo estar aberto.
 *  - a cada ~60s o service acorda e pulsa;
 *  - quando a rede volta (onAvailable) pulsa de novo após 3s;
 *  - [garantirVivo] sobe o service se ele não estiver vivo.
 *
 * Não agenda nada por conta própria: usa o mesmo [PulsoResponsavel] dos demais
 * caminhos.
 */
class VigiaResponsavelService : Service() {

    private var executor: ExecutorService? = null
    private var cm: ConnectivityManager? = null
    private var vigiaRede: ConnectivityManager.NetworkCallback? = null
    private val relogio = Handler(Looper.getMainLooper())

    private val pulso = object : Runnable {
        override fun run() {
            pulsarAgora("pulso")
            // Re-posts itself after every run, so the clock ticks every INTERVALO_MS for as long
            // as the service lives. It runs on the main looper, which is fine because pulsarAgora
            // only hands work to the executor.
            relogio.postDelayed(this, INTERVALO_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Foreground must come first. If the system refuses it, the service stops before
        // registering itself, so vivo stays false and garantirVivo will try again later.
        if (!subirComoForeground()) {
            stopSelf()
            return
        }
        executor = Executors.newSingleThreadExecutor { r ->
            // daemon: não pode segurar o processo vivo sozinho.
            Thread(r, "gk-vigia-resp").apply { isDaemon = true }
        }
        // Set only after foreground succeeded, so vivo == true implies a running, foregrounded
        // instance.
        instancia = this
        vivo = true
        vigiarRede()
        // The first pulse runs immediately instead of 60s after start.
        relogio.post(pulso)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Pedido explícito: pulsa AGORA em vez de esperar o próximo tique do relógio.
        if (intent?.getStringExtra(EXTRA_ACAO) == ACAO_PULSAR) pulsarAgora("pedido")
        // START_STICKY: se o sistema matar, ele volta sozinho.
        return START_STICKY
    }

    /**
     * Tempo de foreground esgotado pelo sistema: desfaz o registro de vivo e
     * pede a parada.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        Log.w(TAG, "o sistema encerrou o vigia por tempo (tipo $fgsType); o worker segura a ponta")
        // Cleared before stopSelf so garantirVivo restarts the service on its next call rather
        // than trusting a dying instance.
        vivo = false
        stopSelf()
    }

    private fun subirComoForeground(): Boolean = try {
        AvisosResp.garantirCanais(this)
        val tap = PendingIntent.getActivity(
            this, 0,
            Intent(this, PainelActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val noti = NotificationCompat.Builder(this, "gk_resp_vigia")
            .setContentTitle(getString(R.string.resp_notif_vigia_titulo))
            .setContentText(getString(R.string.resp_notif_vigia_corpo))
            .setSmallIcon(R.drawable.ic_notificacao)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(tap)
            .build()
        // The same notification id (4301) is used on every branch. On 34+ the type follows
        // whichever foreground permission is actually granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                4301, noti,
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.FOREGROUND_SERVICE_SPECIAL_USE) ==
                    android.content.pm.PackageManager.PERMISSION_GRANTED)
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                else ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(4301, noti, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(4301, noti)
        }
        true
    } catch (e: Exception) {
        Log.w(TAG, "sistema recusou subir o vigia do responsavel: ${e.message}")
        false
    }

    /** Rede volta → pulsa logo (não espera o próximo tique). */
    private fun vigiarRede() {
        try {
            val cmLocal = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm = cmLocal
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Reagenda o pulso de rede para 3s depois, sem acumular pedidos.
                    relogio.removeCallbacks(aposVoltar)
                    relogio.postDelayed(aposVoltar, 3000)
                }
            }
            vigiaRede = cb
            cmLocal.registerNetworkCallback(NetworkRequest.Builder().build(), cb)
        } catch (e: Exception) {
            // Sem vigia de rede: o pulso periódico de ~60s continua tentando.
            Log.w(TAG, "sem vigia de rede (${e.message}) — o pulso periodico cobre")
        }
    }

    private val aposVoltar: Runnable = Runnable {
        pulsarAgora("rede_voltou")
    }

    /** Materializa + tenta o envio agora, numa thread de fundo (nunca na main). */
    fun pulsarAgora(motivo: String) {
        // Null before onCreate finishes or after onDestroy, so pulses requested then are dropped.
        val exec = executor ?: return
        // After shutdownNow, execute throws RejectedExecutionException; it is caught here and only
        // logged.
        runCatching { exec.execute { pedirFixAgoraTask(this, motivo) } }
            .onFailure { Log.w(TAG, "nao consegui agendar o pulso: ${it.message}") }
    }

    override fun onDestroy() {
        vivo = false
        // A newer instance may already have replaced this one, so only our own reference is
        // cleared.
        if (instancia === this) instancia = null
        // Removes both pulso and aposVoltar, so nothing re-posts after destruction.
        relogio.removeCallbacksAndMessages(null)
        vigiaRede?.let { runCatching { cm?.unregisterNetworkCallback(it) } }
        // shutdownNow interrupts a pulse that is still running.
        runCatching { executor?.shutdownNow() }
        executor = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "GkVigiaResp"

        /** Intervalo entre os pulsos do relógio. */
        const val INTERVALO_MS = 60 * 1000L

        /** Intent-extra de ação para tratar pedidos explícitos do vigia. */
        const val EXTRA_ACAO = "acao"
        const val ACAO_PULSAR = "pulsar"

        @Volatile
        var vivo = false
            private set

        @Volatile private var instancia: VigiaResponsavelService? = null

        /** A tarefa que [pulsarAgora] entrega ao executor: um pulso com [motivo]. */
        @JvmStatic
        fun pedirFixAgoraTask(service: VigiaResponsavelService, motivo: String) {
            PulsoResponsavel.INSTANCE.executar(service, motivo)
        }

        /** Garante que o vigia está de pé; sobe se morreu. */
        fun garantirVivo(context: Context): Boolean {
            if (vivo) return true
            return iniciar(context)
        }

        /** Sobe o vigia como foreground service. */
        fun iniciar(context: Context): Boolean {
            return try {
                val app = context.applicationContext
                val it = Intent(app, VigiaResponsavelService::class.java)
                // The system can refuse this when called from the background; that is caught
                // below. true only means the request was accepted, not that onCreate succeeded.
                app.startForegroundService(it)
                true
            } catch (e: Exception) {
                Log.w(TAG, "sistema recusou subir o vigia: ${e.message}")
                false
            }
        }

        /** Pede a parada do vigia do responsável. */
        fun parar(context: Context) {
            runCatching {
                context.applicationContext
                    .stopService(Intent(context.applicationContext, VigiaResponsavelService::class.java))
            }
        }

        /** Pulsa já: usa o service vivo se houver, senão sobe um novo. */
        fun pulsarAgora(context: Context) {
            val viva = instancia
            // A freshly started service pulses on its own in onCreate, so no extra is needed on
            // that path.
            if (viva != null && vivo) viva.pulsarAgora("pedido") else iniciar(context)
        }
    }
}
