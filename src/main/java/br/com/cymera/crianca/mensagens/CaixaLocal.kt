package br.com.cymera.crianca.mensagens

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import prefs.AppPrefs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Caixa local do celular da criança com os recados trocados.
 *
 * Fica guardada nas SharedPreferences do próprio aparelho, só com os últimos
 * [MAX_ITENS]; os mais antigos saem sozinhos. O painel atualiza via [aoMudar].
 */
object CaixaLocal {

    private const val TAG = "GkCaixaLocal"
    private const val MAX_ITENS = 60

    const val SMS_ENVIADO = "sms_out"
    const val SMS_RECEBIDO = "sms_in"

    data class Item(
        val id: String,
        /** `sms_out` (mandou) ou `sms_in` (recebeu um texto). */
        val tipo: String,
        val autorNome: String,
        val corpo: String,
        val criadoEmMs: Long,
        val lida: Boolean,
        val filaId: String? = null,
    )

    /** Avisado (na MAIN thread) sempre que a caixa muda. */
    @Volatile
    var aoMudar: (() -> Unit)? = null

    private fun paraJson(i: Item): JSONObject = JSONObject()
        .put("id", i.id)
        .put("tipo", i.tipo)
        .put("autor", i.autorNome)
        .put("corpo", i.corpo)
        .put("em", i.criadoEmMs)
        .put("lida", i.lida)
        .put("fila", i.filaId ?: "")

    /** Guarda um recado novo. Mantém só os últimos. */
    @Synchronized
    fun adicionar(ctx: Context, item: Item) {
        runCatching {
            val prefs = AppPrefs(ctx.applicationContext)
            // If the stored text is not valid JSON, this throws and the new item is not saved, so
            // the stored data stays as it was.
            val arr = JSONArray(prefs.prefs.getString("recados_caixa_local", null) ?: "[]")
            arr.put(paraJson(item))
            // Mantém só os mais recentes (descarta os primeiros).
            val novo = JSONArray()
            // Keeps only the last MAX_ITENS entries. For example, 61 entries give inicio = 1, so
            // the oldest one is dropped and 60 remain.
            val inicio = maxOf(0, arr.length() - MAX_ITENS)
            for (i in inicio until arr.length()) novo.put(arr.get(i))
            val editor = prefs.prefs.edit()
            editor.putString("recados_caixa_local", novo.toString())
            editor.apply()
        }.onFailure { Log.w(TAG, "nao consegui guardar na caixa: ${it.message}") }
        // This runs even when saving failed, so the panel is notified in both cases.
        avisarMudanca()
    }

    fun avisarMudanca() {
        // The callback is read once here, so the posted task uses this value even if aoMudar
        // changes later.
        val cb = aoMudar ?: return
        runCatching {
            // Posting to the main looper is what makes the callback run on the MAIN thread,
            // whatever thread called this. An exception thrown by the callback is caught.
            Handler(Looper.getMainLooper()).post {
                postarSucessoCallback(this, cb)
            }
        }
    }

    /** What the posted task runs: the change callback, its failures swallowed. */
    @JvmStatic
    fun postarSucessoCallback(caixa: CaixaLocal, cb: () -> Unit) {
        runCatching { cb() }
    }

    /** Tudo que está guardado, do mais antigo pro mais novo. */
    fun ler(ctx: Context): List<Item> = runCatching {
        val arr = JSONArray(
            AppPrefs(ctx.applicationContext).prefs.getString("recados_caixa_local", null) ?: "[]",
        )
        val lista = ArrayList<Item>(arr.length())
        for (i in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped without reporting an error.
            val o = arr.optJSONObject(i) ?: continue
            lista.add(
                Item(
                    id = o.optString("id"),
                    tipo = o.optString("tipo"),
                    autorNome = o.optString("autor"),
                    corpo = o.optString("corpo"),
                    criadoEmMs = o.optLong("em", 0L),
                    lida = o.optBoolean("lida", true),
                    filaId = o.optString("fila").takeIf { it.isNotBlank() },
                ),
            )
        }
        lista
    }.onFailure {
        Log.w(TAG, "caixa ilegivel: ${it.message}")
    }.getOrDefault(emptyList())

    /** Marca tudo como lido. */
    @Synchronized
    fun marcarTodasLidas(ctx: Context) {
        runCatching {
            val prefs = AppPrefs(ctx.applicationContext)
            val atuais = ler(ctx)
            // The return leaves the whole function. With nothing to change, or an empty box,
            // nothing is written.
            if (atuais.all { it.lida }) return
            val arr = JSONArray()
            atuais.forEach { arr.put(paraJson(it.copy(lida = true))) }
            val editor = prefs.prefs.edit()
            editor.putString("recados_caixa_local", arr.toString())
            editor.apply()
        }.onFailure { Log.w(TAG, "nao consegui marcar como lidas: ${it.message}") }
    }

    /** Quantas mensagens de recado (recebidas) ainda não foram lidas. */
    fun naoLidas(ctx: Context): Int =
        ler(ctx).count { it.tipo == SMS_RECEBIDO && !it.lida }
}
