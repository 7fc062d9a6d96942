/*
 * Wraps the child's message endpoints. Each call builds a JSON body that starts from the stored
 * device token, posts it through ApiClient.call, and turns the JSON reply into the small data
 * classes or a single value. A missing token or a failed reply gives null (false for lido). Only
 * the send methods report the unregistered case separately, with http -2. conversaPadraoBloqueante
 * chains conversas, pessoas and direta and caches the chosen id under "recados_conversa_id". abrir
 * clears that cache on "nao_participa". parseIso converts the message timestamps, and horaLocal
 * formats them.
 */
package br.com.cymera.crianca.mensagens

import android.content.Context
import android.util.Base64
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern
import api.ApiClient
import api.ApiResponse
import prefs.AppPrefs
import org.json.JSONObject

/**
 * Cliente dos recados da criança, autenticado pelo **device_token** do app (POST/JSON, `ApiClient.call`).
 *
 * Rotas: `recados/conversas`, `recados/pessoas`, `recados/direta`, `recados/abrir`,
 * `recados/enviar`, `recados/lido`, `recados/recebido`, `recados/audio/enviar`, `recados/audio/url`.
 *
 * **Threading:** bloqueante (HTTP): chame **fora** da thread principal.
 */
object RecadosApi {

    private const val TAG = "GkRecados"

    data class Conversa(val id: String, val tipo: String, val titulo: String, val naoLidas: Int, val outroTipo: String?)
    data class Pessoa(val tipo: String, val ref: String, val nome: String, val papel: String)
    /**
     * @param temAudio a mensagem tem áudio (URL via [audioUrl]).
     * @param audioExpirado o áudio não está mais disponível.
     */
    data class Mensagem(
        val id: Long, val tipo: String, val autorNome: String, val souEu: Boolean,
        val corpo: String?, val temAudio: Boolean, val audioSeg: Int?, val audioExpirado: Boolean,
        val criadoEmMs: Long, val estado: String?, val apagada: Boolean,
    )
    data class Aberta(val titulo: String, val mensagens: List<Mensagem>)

    /** Base `{device_token}`. null = app não registrado. */
    private fun base(context: Context): JSONObject? {
        /**
         * runCatching turns any exception from AppPrefs or the token read into null, so a broken
         * preference store looks the same as an unregistered app. Each call gets a new JSONObject,
         * so callers can add fields to it freely.
         */
        val device = runCatching { AppPrefs(context.applicationContext).deviceToken() }.getOrNull() ?: return null
        return JSONObject().put("device_token", device)
    }

    /** null = app não registrado ou falha http. */
    fun conversas(context: Context): List<Conversa>? {
        val p = base(context) ?: return null
        val r = ApiClient.call("recados/conversas", p)
        val j = r.json
        if (!r.ok || j == null) { Log.w(TAG, "conversas http=${r.http}"); return null }
        // A reply without the "conversas" array counts as success with no conversations, which is
        // different from the null returned on failure.
        val arr = j.optJSONArray("conversas") ?: return emptyList()
        val out = ArrayList<Conversa>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Entries with a blank id are skipped. A blank outroTipo becomes null, so
            // conversaPadraoBloqueante only matches an explicit "responsavel".
            val id = o.optString("id").ifBlank { null } ?: continue
            out.add(Conversa(
                id = id, tipo = o.optString("tipo"), titulo = o.optString("titulo").ifBlank { "Família" },
                naoLidas = o.optInt("nao_lidas", 0), outroTipo = o.optJSONObject("outro")?.optString("tipo")?.ifBlank { null },
            ))
        }
        return out
    }

    fun pessoas(context: Context): List<Pessoa>? {
        val p = base(context) ?: return null
        val r = ApiClient.call("recados/pessoas", p)
        val j = r.json
        if (!r.ok || j == null) { Log.w(TAG, "pessoas http=${r.http}"); return null }
        val arr = j.optJSONArray("pessoas") ?: return emptyList()
        val out = ArrayList<Pessoa>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // People without a ref are skipped because direta needs the ref. A blank name falls
            // back to "Responsável".
            val ref = o.optString("ref").ifBlank { null } ?: continue
            out.add(Pessoa(o.optString("tipo"), ref, o.optString("nome").ifBlank { "Responsável" }, o.optString("papel")))
        }
        return out
    }

    /** Cria/recupera a conversa direta com a pessoa (outroTipo, outroRef). */
    fun direta(context: Context, outroTipo: String, outroRef: String): String? {
        val p = base(context) ?: return null
        p.put("outro_tipo", outroTipo).put("outro_ref", outroRef)
        val r = ApiClient.call("recados/direta", p)
        val j = r.json
        if (!r.ok || j == null) { Log.w(TAG, "direta http=${r.http} ${j?.optString("erro")}"); return null }
        // Reads "conversa_id" first and falls back to "conversa". If both are blank it returns
        // null, the same as a failure.
        return j.optString("conversa_id").ifBlank { null } ?: j.optString("conversa").ifBlank { null }
    }

    /** Abre a conversa: título e mensagens. */
    fun abrir(context: Context, conversa: String, limite: Int = 60): Aberta? {
        val p = base(context) ?: return null
        p.put("conversa", conversa).put("limite", limite)
        val r = ApiClient.call("recados/abrir", p)
        val j = r.json
        if (!r.ok || j == null) {
            Log.w(TAG, "abrir http=${r.http} ${j?.optString("erro")}")
            // 'nao_participa': descarta a conversa guardada para que seja escolhida de novo na próxima vez.
            if (r.http == 200 && j?.optString("erro") == "nao_participa") {
                runCatching { AppPrefs(context.applicationContext).prefs.edit().putString("recados_conversa_id", null).apply() }
            }
            return null
        }
        val titulo = j.optJSONObject("conversa")?.optString("titulo")?.ifBlank { null } ?: "Família"
        val arr = j.optJSONArray("mensagens")
        val msgs = ArrayList<Mensagem>(arr?.length() ?: 0)
        // A missing "mensagens" array gives an empty list, not null.
        if (arr != null) for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // The isNull checks matter because org.json's optString returns the text "null" for a
            // JSON null. They keep "corpo": null as null and a null author as "". A missing or
            // unparseable criado_em becomes 0, which horaLocal shows as "".
            msgs.add(Mensagem(
                id = o.optLong("id", 0), tipo = o.optString("tipo").ifBlank { "texto" },
                autorNome = if (o.isNull("autor_nome")) "" else o.optString("autor_nome"),
                souEu = o.optBoolean("sou_eu", false),
                corpo = if (o.isNull("corpo")) null else o.optString("corpo"),
                temAudio = o.optBoolean("tem_audio", false),
                audioSeg = if (o.isNull("audio_seg")) null else o.optInt("audio_seg"),
                audioExpirado = o.optBoolean("audio_expirado", false),
                criadoEmMs = parseIso(o.optString("criado_em")), estado = if (o.isNull("estado")) null else o.optString("estado"),
                apagada = o.optBoolean("apagada", false),
            ))
        }
        return Aberta(titulo, msgs)
    }

    /**
     * Descobre a conversa default desta criança (cacheia em SharedPreferences).
     * Se não houver nenhuma, cria a direta com um responsável. Bloqueante.
     */
    fun conversaPadraoBloqueante(context: Context): String? {
        val ctx = context.applicationContext
        val prefs = runCatching { AppPrefs(ctx) }.getOrNull() ?: return null
        val sp = prefs.prefs
        // A non-blank cached id is returned without any network call.
        sp.getString("recados_conversa_id", null)?.takeIf { it.isNotBlank() }?.let { return it }
        // If the list fails, nothing is cached, so the next call tries again.
        val lista = conversas(ctx) ?: return null
        // Prefere a direta com um responsável; senão a primeira qualquer; senão cria a direta com um responsável.
        val escolhida = lista.firstOrNull { it.tipo == "direta" && it.outroTipo == "responsavel" }
            ?: lista.firstOrNull()
        if (escolhida != null) {
            sp.edit().putString("recados_conversa_id", escolhida.id).apply(); return escolhida.id
        }
        val listaPessoas = pessoas(ctx) ?: return null
        // A responsavel is preferred; otherwise it takes the first person. An empty list ends with
        // null and a log line.
        val pessoa = listaPessoas.firstOrNull { it.tipo == "responsavel" } ?: listaPessoas.firstOrNull()
            ?: run { Log.w(TAG, "a familia nao tem ninguem para conversar"); return null }
        // If creating the conversation fails, nothing is cached, so later calls retry the whole
        // chain.
        val id = direta(ctx, pessoa.tipo, pessoa.ref) ?: return null
        sp.edit().putString("recados_conversa_id", id).apply()
        Log.i(TAG, "conversa direta criada com ${pessoa.nome}")
        return id
    }

    /** Resposta do envio; http=-2 se o app não está registrado. */
    fun enviarTexto(context: Context, conversa: String, texto: String): ApiResponse {
        // -2 lets the caller tell the unregistered case apart from HTTP results in the returned
        // ApiResponse.
        val p = base(context) ?: return ApiResponse(-2, null)
        p.put("conversa", conversa).put("corpo", texto)
        return ApiClient.call("recados/enviar", p)
    }

    // ── Áudio ─────────────────────────────────────────────

    const val MIME_AUDIO = "audio/mp4"

    /** Envia o áudio já gravado. */
    fun enviarAudio(context: Context, conversa: String, bytes: ByteArray, seg: Int): ApiResponse {
        val p = base(context) ?: return ApiResponse(-2, null)
        // The mime field is always MIME_AUDIO, and the bytes are not checked. NO_WRAP keeps the
        // Base64 text free of line breaks inside the JSON string. It is about 4/3 the size of the
        // raw bytes.
        p.put("conversa", conversa).put("mime", MIME_AUDIO)
            .put("audio_b64", Base64.encodeToString(bytes, Base64.NO_WRAP))
            .put("seg", seg)
        return ApiClient.call("recados/audio/enviar", p)
    }

    /** URL de uma mensagem de áudio. null se não houver ou falhar. */
    fun audioUrl(context: Context, mensagemId: Long): String? {
        val p = base(context) ?: return null
        p.put("mensagem", mensagemId)
        val r = ApiClient.call("recados/audio/url", p)
        val j = r.json
        // A missing or blank "url" gives null, the same as a failed request.
        if (!r.ok || j == null) { Log.w(TAG, "audio/url http=${r.http} ${j?.optString("erro")}"); return null }
        return j.optString("url").ifBlank { null }
    }

    /**
     * Total de não lidas. null = app não registrado ou falha.
     */
    fun recebido(context: Context): Int? {
        val p = base(context) ?: return null
        val r = ApiClient.call("recados/recebido", p)
        val j = r.json
        // Unlike the other reads, a failure here is not logged.
        if (!r.ok || j == null) return null
        // A missing total is read as 0 unread.
        return j.optInt("nao_lidas_total", 0)
    }

    /**
     * Marca a conversa como lida (até `ateMs`, se informado).
     */
    fun lido(context: Context, conversa: String, ateMs: Long? = null): Boolean {
        val p = base(context) ?: return false
        p.put("conversa", conversa)
        // "ate" is sent only when ateMs is positive. Null, zero or negative values leave the field
        // out.
        if (ateMs != null && ateMs > 0) p.put("ate", ateMs)
        val r = ApiClient.call("recados/lido", p)
        return r.ok
    }

    /** ISO 8601 -> epoch ms (suporte ms fracionários e Z/offset). 0 se inválido. */
    fun parseIso(s: String?): Long {
        if (s.isNullOrBlank()) return 0L
        return runCatching {
            // The pattern accepts a date, then "T" or a space, then hh:mm:ss. Fractional seconds
            // are matched but dropped, so the result has whole-second precision. An optional Z or
            // ±hh[:]mm offset follows. Any other shape gives 0.
            val m = Pattern.compile(
                "^(\\d{4}-\\d{2}-\\d{2})[T ](\\d{2}:\\d{2}:\\d{2})(?:\\.\\d+)?\\s*(Z|[+-]\\d{2}:?\\d{2})?$"
            ).matcher(s.trim())
            if (!m.find()) return@runCatching 0L
            val data = m.group(1)!!
            val hora = m.group(2)!!
            val off0 = m.group(3)
            val off = when {
                // No offset or "Z" becomes "+0000", so a time with no offset is read as UTC. An
                // offset like "-03:00" becomes "-0300", the form the "Z" pattern letter parses.
                off0.isNullOrEmpty() || off0 == "Z" -> "+0000"
                else -> off0.replace(":", "")
            }
            // The explicit offset in the text decides the instant. A new formatter is made on each
            // call, so no SimpleDateFormat is shared between threads.
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            // Parse errors are caught by the surrounding runCatching, and a null parse result also
            // becomes 0.
            fmt.parse(data + "T" + hora + off)?.time ?: 0L
        }.getOrDefault(0L)
    }

    /** Hora local curta da mensagem a partir do epoch-ms convertido. "" se 0/ausente. */
    fun horaLocal(criadoEmMs: Long): String {
        if (criadoEmMs <= 0) return ""
        val hoje = Calendar.getInstance()
        val data = Calendar.getInstance().apply { timeInMillis = criadoEmMs }
        // Year and day of year are compared in the device's default time zone. A message from
        // today shows "HH:mm"; one from an earlier day, such as 09:05 yesterday, shows "dd/MM
        // 09:05".
        val mesmoDia = hoje.get(Calendar.YEAR) == data.get(Calendar.YEAR) &&
            hoje.get(Calendar.DAY_OF_YEAR) == data.get(Calendar.DAY_OF_YEAR)
        val fmt = SimpleDateFormat(if (mesmoDia) "HH:mm" else "dd/MM HH:mm", Locale("pt", "BR"))
        return fmt.format(Date(criadoEmMs))
    }
}
