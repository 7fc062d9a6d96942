package br.com.cymera.crianca.responsavel

import android.content.Context
import android.util.Log
import api.ApiClient
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Cliente HTTP dos endpoints `gk/` do servidor.
 *
 *   - um 401 dispara `Sessao.reautenticar` antes de repetir a rota original;
 *   - respostas podem ser objeto JSON ou lista JSON.
 *
 * NUNCA lança [Exception] — falha de rede vira um [Resp] com `code = -1`.
 */
object RespApi {

    private const val TAG = "GkRespApi"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * POST `body` (JSON) em [ApiClient.baseUrl] + [rota], com o jwt do armazenamento.
     *
     * Sem jwt guardado devolve `code = 401` sem chamar a rede.
     */
    fun chamar(ctx: Context, rota: String, body: JSONObject = JSONObject()): Resp {
        val store = RespStore(ctx)
        val token = store.jwt
        if (token.isNullOrBlank()) {
            // A missing jwt is reported as a 401 without trying reautenticar.
            return Resp(code = 401, json = null, lista = null)
        }

        val respostaOriginal = post(rota, body, token)
        if (!respostaOriginal.sessaoExpirada) return respostaOriginal

        Log.i(TAG, "401 em $rota — tentando renovar a sessão")
        val renovou = Sessao.INSTANCE.reautenticar(ctx)
        // When renewal fails, the original 401 comes back, so the caller still sees
        // sessaoExpirada.
        if (!renovou) return respostaOriginal
        // Only one retry. The jwt is read from the store again so the retry can see what
        // reautenticar stored, and a second 401 is returned as is.
        return post(rota, body, store.jwt)
    }

    fun post(rota: String, body: JSONObject, token: String?): Resp {
        return try {
            val req = Request.Builder()
                .url(ApiClient.baseUrl() + rota)
                .post(body.toString().toRequestBody(JSON))
                .header("Accept", "application/json")
                .also { b ->
                    if (!token.isNullOrBlank()) b.header("Authorization", "Bearer $token")
                }
                .build()

            http.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty().trim()
                // Corpo inválido não derruba a chamada: fica sem json/lista.
                val json = if (raw.startsWith("[")) {
                    runCatching { JSONArray(raw) }.getOrNull()
                } else {
                    // A blank body gives neither object nor list, so ok is false even on a 2xx.
                    runCatching { if (raw.isBlank()) null else JSONObject(raw) }.getOrNull()
                }
                // json is typed Any? here, so the two casts put it in exactly one of json or
                // lista, or leave both null.
                Resp(code = resp.code, json = json as? JSONObject, lista = json as? JSONArray)
            }
        } catch (e: Exception) {
            // Rede caída / timeout / DNS: NUNCA propaga — devolve um resp "sem conexão".
            Log.w(TAG, "rede caiu em $rota: ${e.javaClass.simpleName}")
            // -1 is outside 200..299, so ok is false.
            Resp(code = -1, json = null, lista = null)
        }
    }

    /** Resposta da API já decodificada: código HTTP (-1 sem rede) e corpo como objeto ou lista. */
    class Resp(
        val code: Int,
        val json: JSONObject?,
        val lista: JSONArray?,
    ) {
        /** Status 2xx e, se o corpo for objeto, não veio `ok=false`; sem objeto, exige uma lista. */
        val ok: Boolean
            get() = code in 200..299 && (json?.optBoolean("ok", true) ?: (lista != null))

        /** Sem rede nenhuma (não chegou nem a resposta do servidor). */
        val semRede: Boolean get() = code == -1

        /** Sessão expirada (HTTP 401). */
        val sessaoExpirada: Boolean get() = code == 401

        /** Campo `erro` do corpo, quando veio preenchido. */
        val erro: String? get() = json?.optString("erro", "")?.takeIf { it.isNotBlank() && it != "null" }

        /** Motivo curto da falha, em texto. */
        fun motivo(): String = when {
            // Network and session states take precedence over the server's erro text, and erro
            // takes precedence over messages based on the status code.
            semRede -> "sem internet"
            sessaoExpirada -> "sessão expirada"
            erro != null -> erro!!
            code == 404 -> "o servidor ainda não tem esta função"
            code >= 500 -> "o servidor não respondeu"
            else -> "erro $code"
        }
    }
}
