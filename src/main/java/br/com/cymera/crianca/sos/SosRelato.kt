/*
 * Keeps a capped, persisted log of SOS delivery attempts as one JSON array in private shared
 * preferences, with one object per attempt. registrar creates or updates a row, atribuirSosId
 * stamps every row of one trigger with the server's id, pendentes hands out copies of the rows
 * still flagged, and confirmarEnvio clears the flag. Every write bumps a row's rev and sets
 * pendente, so the expected order is pendentes, send, idsDe on what was sent, then confirmarEnvio
 * with that map. A row that changed between the send and the confirmation keeps its flag. All
 * mutators are synchronized on the object, and each one reads, edits and rewrites the whole array.
 */
package br.com.cymera.crianca.sos

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Relato persistido de cada tentativa de socorro: uma linha por tentativa e canal
 * (servidor, sms, ligacao, sirene, whatsapp) com o seu estado (enviado, falhou, sem_contato,
 * sem_permissao, sem_chip, desligado, entregue, aberto).
 *
 * As linhas ficam num arquivo de preferencias proprio, em JSON. Toda linha nova ou alterada fica
 * pendente ate o relatorio de saude (HealthReporter) confirmar que o servidor a recebeu.
 */
object SosRelato {

    private const val TAG = "GkRelato"
    private const val ARQUIVO = "gk_sos_relato"
    private const val CHAVE = "linhas"

    /** O relato guarda no maximo as linhas mais recentes. */
    private const val MAX_LINHAS = 200

    /** Id de uma tentativa (o envio e a entrega de um SMS dividem o mesmo id). */
    fun novoId(): String = UUID.randomUUID().toString()

    /**
     * Grava a tentativa. Com [tentativa] de uma linha que ja existe, atualiza essa linha (o estado,
     * o detalhe e o que vier preenchido) em vez de criar outra.
     */
    @Synchronized
    fun registrar(
        ctx: Context,
        canal: String,
        estado: String,
        sosRef: String? = null,
        nome: String? = null,
        telefone: String? = null,
        detalhe: String? = null,
        tentativa: String? = null,
        acusadoEm: Long? = null,
        contatoId: String? = null,
    ) {
        // Any failure while reading, editing or writing is logged and dropped, so registrar never
        // throws to its caller.
        runCatching {
            val app = ctx.applicationContext
            val linhas = ler(app)
            val agora = System.currentTimeMillis()
            var linha: JSONObject? = null
            // The lookup is a linear scan by id. Without tentativa, or with an id not yet stored,
            // a new row is made. In the second case the new row takes the given id, so a later
            // update, such as an SMS delivery report, finds it.
            if (tentativa != null) {
                for (i in 0 until linhas.length()) {
                    val o = linhas.optJSONObject(i) ?: continue
                    if (o.optString("id") == tentativa) { linha = o; break }
                }
            }
            val nova = linha == null
            // id, canal and criado_em are written only when the row is created. An update keeps
            // the stored canal even if a different one is passed.
            val alvo = linha ?: JSONObject()
                .put("id", tentativa ?: novoId())
                .put("canal", canal)
                .put("criado_em", agora)
            // rev starts at 1 on a new row and rises by one on every write, so sent and then
            // delivered gives rev 2. pendente is set again even if the row was already confirmed.
            alvo.put("estado", estado)
                .put("atualizado_em", agora)
                .put("rev", alvo.optInt("rev", 0) + 1)
                .put("pendente", true)
            // Optional fields are written only when non-null, so an update never erases a value
            // stored earlier.
            if (sosRef != null) alvo.put("sos_ref", sosRef)
            if (nome != null) alvo.put("nome", nome)
            if (telefone != null) alvo.put("telefone", telefone)
            if (detalhe != null) alvo.put("detalhe", detalhe)
            if (acusadoEm != null) alvo.put("acusado_em", acusadoEm)
            if (contatoId != null) alvo.put("contato_id", contatoId)
            // Updated rows are edited in place inside the array. Only new rows are appended, at
            // the end, which is the end that trimming keeps.
            if (nova) linhas.put(alvo)
            gravar(app, linhas)
            Log.i(TAG, "$canal: $estado${if (sosRef != null) " ref=$sosRef" else ""}")
        }.onFailure { Log.w(TAG, "nao consegui gravar o relato ($canal/$estado): ${it.message}") }
    }

    /** Liga as linhas de um disparo ao numero que o servidor deu ao SOS. */
    @Synchronized
    fun atribuirSosId(ctx: Context, sosRef: String, sosId: Long) {
        runCatching {
            val app = ctx.applicationContext
            val linhas = ler(app)
            for (i in 0 until linhas.length()) {
                val o = linhas.optJSONObject(i) ?: continue
                // Every row of the trigger matches, whatever its channel. Each one gets its rev
                // bumped, so a confirmation for a send already in flight will not clear it.
                if (o.optString("sos_ref") != sosRef) continue
                o.put("sos_id", sosId).put("rev", o.optInt("rev", 0) + 1).put("pendente", true)
            }
            // The whole array is rewritten even when no row matched.
            gravar(app, linhas)
        }.onFailure { Log.w(TAG, "nao consegui ligar o relato ao sos $sosId: ${it.message}") }
    }

    /** As linhas que o servidor ainda nao confirmou, no formato enviado em `sos_tentativas`. */
    @Synchronized
    fun pendentes(ctx: Context): JSONArray {
        val out = JSONArray()
        val linhas = ler(ctx.applicationContext)
        for (i in 0 until linhas.length()) {
            val o = linhas.optJSONObject(i) ?: continue
            if (!o.optBoolean("pendente", false)) continue
            // A deep copy made through the JSON text, so removing pendente from it leaves the
            // stored row untouched.
            val copia = JSONObject(o.toString())
            copia.remove("pendente")
            out.put(copia)
        }
        return out
    }

    /** Id e revisao de cada linha de [pendentes], para [confirmarEnvio]. */
    fun idsDe(linhas: JSONArray): Map<String, Int> {
        val ids = LinkedHashMap<String, Int>()
        for (i in 0 until linhas.length()) {
            val o = linhas.optJSONObject(i) ?: continue
            val id = o.optString("id")
            // Rows without an id are skipped, and a repeated id keeps the last rev seen.
            if (id.isNotEmpty()) ids[id] = o.optInt("rev", 0)
        }
        return ids
    }

    /**
     * O servidor gravou estas linhas: saem da lista de pendentes. Uma linha que mudou depois de
     * enviada (outra revisao) continua pendente.
     */
    @Synchronized
    fun confirmarEnvio(ctx: Context, ids: Map<String, Int>) {
        // An empty map returns before any read, so nothing is rewritten.
        if (ids.isEmpty()) return
        runCatching {
            val app = ctx.applicationContext
            val linhas = ler(app)
            for (i in 0 until linhas.length()) {
                val o = linhas.optJSONObject(i) ?: continue
                val rev = ids[o.optString("id")] ?: continue
                // Only an exact rev match clears the flag. A row sent at rev 2 but edited to rev 3
                // since then stays pending for the next report.
                if (o.optInt("rev", 0) == rev) o.put("pendente", false)
            }
            gravar(app, linhas)
        }.onFailure { Log.w(TAG, "nao consegui confirmar o relato: ${it.message}") }
    }

    /**
     * Missing or corrupt stored JSON reads as an empty array, so the next write starts the log
     * over.
     */
    private fun ler(app: Context): JSONArray = runCatching {
        JSONArray(app.getSharedPreferences(ARQUIVO, Context.MODE_PRIVATE).getString(CHAVE, null) ?: "[]")
    }.getOrDefault(JSONArray())

    private fun gravar(app: Context, linhas: JSONArray) {
        val aparadas = JSONArray()
        // Keeps only the last 200 entries, which are the most recently appended. With 205 rows,
        // indexes 0 to 4 are dropped, even if they are still pending.
        for (i in maxOf(0, linhas.length() - MAX_LINHAS) until linhas.length()) aparadas.put(linhas.get(i))
        // commit writes synchronously, so the new array is stored before the synchronized call
        // returns.
        app.getSharedPreferences(ARQUIVO, Context.MODE_PRIVATE).edit()
            .putString(CHAVE, aparadas.toString()).commit()
    }
}
