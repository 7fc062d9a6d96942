package br.com.cymera.crianca.sos

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.Log
import br.com.cymera.crianca.location.LocalizacaoRapida
import api.ApiClient
import prefs.AppPrefs
import org.json.JSONObject

/**
 * "Estou bem" da criança. O check-in vai pelo SERVIDOR; o SMS só entra como
 * plano B, quando o servidor não respondeu (sem conexão), e vai para um único
 * destino, o primeiro da lista. Em falha de rede ou do servidor, o check-in
 * também fica guardado na fila offline.
 */
object CheckIn {

    private const val TAG = "GkCheckIn"

    /**
     * Rótulo do check-in. SEM acento (regra do SMS — ver [CanalSms.semAcento]).
     */
    private const val ROTULO = "Estou bem"

    /**
     * Quanto esperar por um ponto de GPS antes de mandar SEM posição.
     */
    private const val ESPERA_POSICAO_MS = 8_000L

    data class Resultado(
        /** O servidor aceitou o check-in. */
        val servidorOk: Boolean,
        /** Só no plano B: o SMS mandado para o primeiro da lista. */
        val smsEnviado: Boolean,
        /** Guardado na fila offline pra sair quando o sinal voltar. */
        val guardadoNaFila: Boolean,
        /** O check-in levou coordenada. */
        val comPosicao: Boolean,
    )

    /**
     * Manda o "estou bem", anexando a localização **rápida** quando o celular
     * consegue um ponto a tempo.
     *
     * - [aoTerminar] roda NO THREAD PRINCIPAL, com o resultado; uma exceção
     *   lançada por ele é engolida.
     * - A rede roda numa thread própria ("gk-checkin"), nunca no callback do
     *   pedido de posição.
     */
    fun tudoBem(ctx: Context, aoTerminar: (Resultado) -> Unit) {
        val app = ctx.applicationContext
        // Entrega o resultado no thread principal.
        val entregar = { r: Resultado ->
            postOnMainThread(aoTerminar, r)
        }

        runCatching {
            LocalizacaoRapida.obter(app, ESPERA_POSICAO_MS) { coord ->
                startSendThread(this, entregar, app, coord)
            }
        }.onFailure { e ->
            // O pedido de posição em si estourou. Manda SEM posição mesmo assim.
            Log.w(TAG, "pedido de posicao estourou — check-in segue sem coordenada", e)
            runCatching {
                val t = Thread({ entregar(enviar(app, null)) }, "gk-checkin")
                t.isDaemon = true
                t.start()
            }
        }
    }

    /** O entregar de [tudoBem]: posta o resultado para [aoTerminar] no thread principal. */
    @JvmStatic
    fun postOnMainThread(aoTerminar: (Resultado) -> Unit, r: Resultado): Boolean =
        Handler(Looper.getMainLooper()).post { entregarResultado(aoTerminar, r) }

    /** O que [postOnMainThread] posta: entrega [r] a [aoTerminar], engolindo o que ele lançar. */
    @JvmStatic
    fun entregarResultado(aoTerminar: (Resultado) -> Unit, r: Resultado) {
        runCatching { aoTerminar(r) }
    }

    /** O callback do pedido de posição de [tudoBem]: manda o check-in numa thread própria. */
    @JvmStatic
    fun startSendThread(checkIn: CheckIn, entregar: (Resultado) -> Boolean, app: Context, coord: Location?): Any {
        runCatching {
            // The network call runs on this new thread, not inside the location callback,
            // so that callback returns at once; aoTerminar still gets the result through
            // entregar.
            val t = Thread({ enviarComPosicao(entregar, checkIn, app, coord) }, "gk-checkin")
            // Daemon, so this thread alone does not keep the process running.
            t.isDaemon = true
            t.start()
        }.onFailure {
            // A thread não subiu: a rede não saiu, mas a tela recebe a resposta.
            entregar(Resultado(false, false, false, coord != null))
        }
        return Unit
    }

    /** Na thread "gk-checkin": manda o check-in e entrega o resultado. */
    @JvmStatic
    fun enviarComPosicao(entregar: (Resultado) -> Boolean, checkIn: CheckIn, app: Context, coord: Location?) {
        entregar(checkIn.enviar(app, coord))
    }

    fun enviar(ctx: Context, coord: Location?): Resultado {
        val app = ctx.applicationContext
        val prefs = AppPrefs(app)
        val token = prefs.deviceToken()
        val agora = System.currentTimeMillis()

        // Without a token nothing is queued either, so an SMS failure here leaves no record of the
        // check-in.
        if (token == null) {
            // Sem vínculo com o servidor: o único caminho é o SMS.
            val sms = enviarSms(app, coord, agora)
            return Resultado(servidorOk = false, smsEnviado = sms, guardadoNaFila = false, comPosicao = coord != null)
        }

        val body = JSONObject().put("device_token", token).put("rotulo", ROTULO)
        if (coord != null) body.put("lat", coord.latitude).put("lng", coord.longitude)

        val res = ApiClient.post("checkin", body)
        val status = res.status
        Log.i(TAG, "checkin http=$status ok=${res.isOk} coord=${if (coord != null) "sim" else "nao"}")

        if (res.isOk) {
            return Resultado(servidorOk = true, smsEnviado = false, guardadoNaFila = false, comPosicao = coord != null)
        }

        // Só cai no SMS quando NÃO chegou ao servidor (status -1 = sem conexão).
        val semSinal = status == -1
        // Any HTTP status, even 4xx or 5xx, means the server was reached, so the SMS goes out only
        // on -1; a 500 is queued but sends no SMS.
        val sms = if (semSinal) enviarSms(app, coord, agora) else false

        // Guarda na fila sem conexão, em 429 ou em 5xx.
        val guardadoNaFila = if (semSinal || status == 429 || status >= 500) {
            // The label carries the moment of the tap, since the queued check-in may leave much
            // later; the device token is not put in this body.
            val pro = JSONObject().put("rotulo", "$ROTULO (as ${CanalSms.hora(agora)})")
            if (coord != null) pro.put("lat", coord.latitude).put("lng", coord.longitude)
            // A null return from guardar counts as not queued.
            FilaOffline.guardar(app, "checkin", pro) != null
        } else {
            false
        }
        return Resultado(servidorOk = false, smsEnviado = sms, guardadoNaFila = guardadoNaFila, comPosicao = coord != null)
    }

    /**
     * Plano B do check-in: um SMS para o primeiro da lista. Devolve `true` só
     * se o SMS saiu; qualquer exceção conta como não enviado.
     */
    private fun enviarSms(ctx: Context, coord: Location?, agora: Long): Boolean {
        return try {
            CanalSms.enviarParaOPrimeiro(ctx, montarSms(ctx, coord, agora), null, "check-in")
        } catch (t: Throwable) {
            false
        }
    }

    /**
     * Mensagem curta do check-in: nome, hora e o trecho de localização.
     * **SEM acento**, montada já em ASCII via [CanalSms.semAcento].
     */
    fun montarSms(ctx: Context, coord: Location?, agora: Long): String {
        return CanalSms.semAcento(
            "GUARDIAO TUDO BEM: ${CanalSms.nomeCurto(ctx)} as ${CanalSms.hora(agora)}. " +
                CanalSms.trechoLocal(coord),
        )
    }
}
