package br.com.cymera.crianca.sos

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.Log
import api.ApiClient
import br.com.cymera.crianca.location.LocalizacaoRapida
import app.health.HealthReporter
import org.json.JSONObject
import prefs.AppPrefs
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * ====================  SOS / PÂNICO DO GUARDIÃO  ====================
 *
 * Aciona o socorro por todos os canais ao mesmo tempo:
 *
 *   0. sirene.
 *   1. SMS aos contatos.
 *   2. ligação ao primeiro contato.
 *   3. servidor.
 *
 * A ligação sai logo; SMS e servidor saem assim que a posição chega (ou o teto estoura),
 * cada um na sua thread. A posição aceita uma última conhecida de até 15 min. Se faltar
 * posição, o socorro sai sem coordenada e um segundo SMS com a posição é tentado depois.
 */
object SosPanico {

    /** Resultado de um acionamento. */
    data class Resultado(
        val sosRef: String,
        val servidorOk: Boolean,
        val smsEnviados: Int,
        val ligou: Boolean,
        val sireneTocou: Boolean,
        val contatosEmCache: Int,
    ) {
        /**
         * Only SMS and the call count as someone being warned; the server and the siren do not.
         */
        val alguemFoiAvisado: Boolean get() = smsEnviados > 0 || ligou
    }

    private const val TAG = "GkPanico"

    /** Quanto esperar pela posição antes de mandar o socorro mesmo assim. */
    private const val ESPERA_GPS_MS = 4_000L

    /** Quanto insistir pela posição para o segundo SMS. */
    private const val INSISTENCIA_POSICAO_MS = 90_000L

    /** Idade máxima de uma última posição conhecida que ainda serve: 15 min. */
    private const val ULTIMA_MAX_IDADE_MS = 15 * 60_000L

    @SuppressLint("MissingPermission")
    fun disparar(ctx: Context, origem: String = "botao", callback: ((Resultado) -> Unit)? = null) {
        val app = ctx.applicationContext
        // This one reference links the siren, every channel, the report and the logs of a single
        // trigger.
        val sosRef = UUID.randomUUID().toString()
        // This count is read before any channel runs and is only reported as contatosEmCache; it
        // never stops the dispatch.
        val contatos = ContatosSos.quantidade(app)
        Log.i(TAG, "PANICO ref=$sosRef origem=$origem contatos_em_cache=$contatos")

        // A sirene vai ANTES de qualquer rede, e uma falha nela não derruba o resto.
        val sireneTocou = runCatching { SirenePanico.tocar(app, sosRef); true }.getOrDefault(false)

        // --- Canal 2: ligação, numa thread própria ---
        val ligou = Ref.BooleanRef()
        // If the thread cannot be created, threadLigacao is null, the join is skipped and ligou
        // stays false.
        val threadLigacao = runCatching {
            Thread({
                ligarPrimeiroContato(ligou, this, app, sosRef)
            }, "gk-panico-ligacao").apply { isDaemon = true; start() }
        }.getOrNull()

        // --- Canal 1 + 3: SMS e servidor, depois que a posição sair — ou que o teto estourar ---
        // Vários caminhos chamam este gatilho; o guarda garante que o socorro sai UMA vez.
        val gatilho = AtomicBoolean(false)
        // Three paths can call this: the location callback, an exception from the request, and the
        // delayed check. compareAndSet lets only the first one send SMS and reach the server.
        val quandoTemPosicao: (Location?) -> Unit = { local ->
            aoObterPosicao(gatilho, app, sosRef, origem, ligou, sireneTocou, contatos, callback, threadLigacao, local)
        }
        val pedido = runCatching {
            LocalizacaoRapida.obter(app, ESPERA_GPS_MS, ULTIMA_MAX_IDADE_MS) { local ->
                aoReceberPosicao(quandoTemPosicao, local)
            }
        }
        pedido.exceptionOrNull()?.let { err ->
            Log.w(TAG, "pedido de posicao estourou — o socorro segue sem coordenada", err)
            quandoTemPosicao(null)
        }
        // Rede de segurança: se o helper de posição não chamar o callback nem lançar,
        // o socorro sai sem coordenada mesmo assim.
        Handler(Looper.getMainLooper()).postDelayed({
            dispararTask(gatilho, quandoTemPosicao)
        }, ESPERA_GPS_MS + 3_000L)
    }

    /**
     * Canal 2, na thread da ligação: liga para o primeiro contato e guarda em [ligou] se a
     * ligação saiu.
     */
    @JvmStatic
    fun ligarPrimeiroContato(ligou: Ref.BooleanRef, sosPanico: SosPanico, app: Context, sosRef: String) {
        ligou.element = runCatching { CanalLigacao.ligarParaOPrimeiro(app, sosRef) }.getOrDefault(false)
    }

    /**
     * O quandoTemPosicao de [disparar]: com a posição (ou sem ela), manda o SMS e o servidor, cada
     * um na sua thread, e entrega o resultado ao [callback] depois de esperar os canais. Só a
     * primeira chamada passa pelo [gatilho].
     */
    @JvmStatic
    fun aoObterPosicao(
        gatilho: AtomicBoolean, app: Context, sosRef: String, origem: String, ligou: Ref.BooleanRef,
        sireneTocou: Boolean, contatos: Int, callback: ((Resultado) -> Unit)?, threadLigacao: Thread?,
        local: Location?,
    ): Any {
        if (gatilho.compareAndSet(false, true)) {
            val smsEnviados = Ref.IntRef()
            val threadSms = runCatching {
                Thread({
                    enviarSmsDoPanico(smsEnviados, this, local, app, sosRef)
                }, "gk-panico-sms").apply { isDaemon = true; start() }
            }.getOrNull()

            var servidorOk = false
            val threadServidor = runCatching {
                Thread({
                    servidorOk = enviarAoServidor(app, origem, local, sosRef)
                }, "gk-panico-servidor").apply { isDaemon = true; start() }
            }.getOrNull()

            // Espera os canais (com teto) e só então monta o resultado.
            val juntar = runCatching {
                Thread({
                    // The joins run one after another, so the wait is at most 50 s (20 + 25 +
                    // 5). If a join times out, the result holds whatever that thread had set
                    // by then, which may still be 0 or false.
                    if (threadSms != null) runCatching { threadSms.join(20_000L) }
                    if (threadServidor != null) runCatching { threadServidor.join(25_000L) }
                    if (threadLigacao != null) runCatching { threadLigacao.join(5_000L) }
                    val resultado = Resultado(sosRef, servidorOk, smsEnviados.element, ligou.element, sireneTocou, contatos)
                    Log.i(
                        TAG,
                        "PANICO ref=$sosRef fim: servidor=$servidorOk sms=${smsEnviados.element} " +
                            "ligacao=${ligou.element} sirene=$sireneTocou"
                    )
                    runCatching { HealthReporter.sendSelfCheck(app, true) }
                    // The callback always runs on the main thread, whichever thread built the
                    // result.
                    if (callback != null) Handler(Looper.getMainLooper()).post { notificarResultado(callback, resultado) }
                }, "gk-panico-juntar").apply { isDaemon = true; start() }
            }
            // If the joining thread cannot be created, the callback still fires right away.
            // servidorOk is false, and the other counts are whatever had been set at that
            // moment.
            if (juntar.exceptionOrNull() != null) {
                val resultado = Resultado(sosRef, false, smsEnviados.element, ligou.element, sireneTocou, contatos)
                if (callback != null) Handler(Looper.getMainLooper()).post { notificarResultadoDireto(callback, resultado) }
            }
        }
        return Unit
    }

    /** O que [aoObterPosicao] posta depois de esperar os canais: entrega o [resultado]. */
    @JvmStatic
    fun notificarResultado(callback: (Resultado) -> Unit, resultado: Resultado) {
        callback(resultado)
    }

    /** O que [aoObterPosicao] posta quando a thread de espera não sobe: entrega o [resultado]. */
    @JvmStatic
    fun notificarResultadoDireto(callback: (Resultado) -> Unit, resultado: Resultado) {
        callback(resultado)
    }

    /**
     * Na thread do SMS: manda o SMS a todos os contatos e guarda em [smsEnviados] quantos saíram.
     */
    @JvmStatic
    fun enviarSmsDoPanico(smsEnviados: Ref.IntRef, sosPanico: SosPanico, local: Location?, app: Context, sosRef: String) {
        smsEnviados.element = runCatching { CanalSms.disparar(app, sosRef, local) }.getOrDefault(0)
        // Sem posição agora: tenta mandar um segundo SMS com ela depois.
        if (local == null) runCatching { sosPanico.mandarPosicaoDepois(app, sosRef) }
    }

    /** O callback do pedido de posição de [disparar]: passa a posição (ou null) a quandoTemPosicao. */
    @JvmStatic
    fun aoReceberPosicao(quandoTemPosicao: (Location?) -> Unit, local: Location?): Any {
        if (local == null) {
            Log.w(TAG, "sem posicao em ${ESPERA_GPS_MS}ms — o socorro sai assim mesmo")
        }
        quandoTemPosicao(local)
        return Unit
    }

    /** A rede de segurança postada no fim de [disparar]. */
    @JvmStatic
    fun dispararTask(gatilho: AtomicBoolean, quandoTemPosicao: (Location?) -> Unit) {
        // This fires 7 s after the trigger (4 000 + 3 000 ms). Even if a late callback races
        // this check, the guard inside quandoTemPosicao still allows only one dispatch.
        if (!gatilho.get()) {
            Log.w(TAG, "o helper de posicao nao respondeu — o socorro sai sem coordenada")
            quandoTemPosicao(null)
        }
    }

    /**
     * Para a sirene.
     */
    fun silenciar(ctx: Context) {
        SirenePanico.parar(ctx)
    }

    /**
     * Canal 3: o servidor. Sem pareamento não há o que enviar; o resultado fica registrado no relato.
     */
    private fun enviarAoServidor(
        ctx: Context, origem: String, local: Location?, sosRef: String,
    ): Boolean {
        val app = ctx.applicationContext
        // Without a device token the device is treated as unpaired: no request is made, and the
        // failure goes into the report.
        val tokenOk = AppPrefs(app).deviceToken() != null
        if (!tokenOk) {
            SosRelato.registrar(
                app, "servidor", "falhou", sosRef,
                detalhe = "o aparelho nao esta pareado com nenhuma familia",
            )
            return false
        }
        val fila = SosEnvio.enviarAgoraBloqueante(app, origem, local)
        SosRelato.registrar(
            app,
            "servidor",
            if (fila.ok) "enviado" else "falhou",
            sosRef,
            detalhe = if (fila.ok) "evento gravado no servidor"
            else "sem rede — o pedido ficou na fila cifrada e sobe quando a internet voltar",
        )
        // The report entry is tied to the server id only when one was returned.
        fila.sosId?.let { SosRelato.atribuirSosId(app, sosRef, it) }
        return fila.ok
    }

    /**
     * Insiste pela posição e, quando ela chega, manda o segundo SMS (com o trecho da posição)
     * aos contatos e a posição ao servidor.
     */
    fun mandarPosicaoDepois(ctx: Context, sosRef: String) {
        val app = ctx.applicationContext
        val inicio = System.currentTimeMillis()
        LocalizacaoRapida.insistir(app, INSISTENCIA_POSICAO_MS) { local ->
            enviarPosicaoTardia(sosRef, inicio, app, local)
        }
    }

    /**
     * O callback da insistência de [mandarPosicaoDepois]: com a posição, manda o segundo SMS aos
     * contatos e a posição ao servidor.
     */
    @JvmStatic
    fun enviarPosicaoTardia(sosRef: String, inicio: Long, app: Context, local: Location?): Any {
        if (local == null) {
            Log.w(TAG, "PANICO ref=$sosRef: sem posicao em ${INSISTENCIA_POSICAO_MS / 1000}s — sem segundo SMS")
            // After 90 s with no fix, neither the second SMS nor the server post is sent.
            return Unit
        }
        // Time is counted from when the retry started, which is after the first SMS, not from
        // the trigger. Integer division truncates, so 30 900 ms becomes 30 s.
        val segundosDepois = (System.currentTimeMillis() - inicio) / 1000
        val texto = "GUARDIAO POSICAO: ${CanalSms.nomeCurto(app)} as ${CanalSms.hora()}. ${CanalSms.trechoLocal(local)}"
        val enviados = runCatching {
            CanalSms.enviarParaTodos(app, texto, sosRef, "posicao (${segundosDepois}s depois do panico)")
        }.getOrDefault(0)
        Log.i(TAG, "PANICO ref=$sosRef: segundo SMS com mapa para $enviados contato(s), ${segundosDepois}s depois")
        // A failure here is swallowed; the second SMS has already gone out by this point.
        runCatching {
            val token = AppPrefs(app).deviceToken()
            if (token != null) {
                val corpo = JSONObject()
                    .put("device_token", token)
                    .put("lat", local.latitude)
                    .put("lng", local.longitude)
                    .put("precisao_m", local.accuracy.toDouble())
                Log.i(TAG, "posicao tardia do panico enviada ao servidor http=${ApiClient.post("loc", corpo).http}")
            }
        }
        runCatching { HealthReporter.sendSelfCheck(app, true) }
        return Unit
    }
}
