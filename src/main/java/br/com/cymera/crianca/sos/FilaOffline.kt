/*
 * Keeps a queue of pending API requests as a JSON array in the app's preferences under
 * fila_offline, each entry optionally pointing to an audio file on disk, and sends them later.
 * guardar appends an entry, trims the queue to the newest 30 and schedules a unique WorkManager
 * job that needs a connected network. FilaOfflineWorker then calls drenar, which
 * drenarEmSegundoPlano can also start on a daemon thread. drenar sends the entries in order, keeps
 * the ones worth retrying and rewrites the array, adding back entries saved while it ran. guardar
 * and drenar's read-and-write steps share the object's monitor, and the drenando flag allows only
 * one drain at a time.
 */
package br.com.cymera.crianca.sos

import android.content.Context
import android.util.Base64
import android.util.Log
import androidx.core.content.edit
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import api.ApiClient
import br.com.cymera.crianca.mensagens.RecadosApi
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import prefs.AppPrefs

object FilaOffline {

    private const val TAG = "GkFilaOffline"
    private const val PASTA = "fila_offline"
    private const val NOME_TRABALHO = "gk_fila_offline"
    /**
     * When a new entry pushes the array past this cap, the oldest entries are dropped and their
     * files deleted.
     */
    private const val MAX_ITENS = 30
    /**
     * 48 hours in milliseconds (48 * 60 * 60 * 1000 = 172,800,000); drenar discards older entries
     * instead of sending them.
     */
    private const val VALIDADE_MS = 48L * 60 * 60 * 1000

    /**
     * Read-only view of one stored entry; arquivo is null when the entry has no file path or a
     * blank one.
     */
    data class Item(
        val id: String, val rota: String, val corpo: JSONObject,
        val criadoEmMs: Long, val arquivo: String?,
    )

    /**
     * Volatile so that drenarEmSegundoPlano's unlocked check sees a value written by another
     * thread.
     */
    @Volatile
    private var drenando = false

    /**
     * A failure in mkdirs is ignored, so the returned directory may not exist.
     */
    fun pasta(ctx: Context): File {
        val d = File(ctx.applicationContext.filesDir, PASTA)
        runCatching { d.mkdirs() }
        return d
    }

    /**
     * Missing or unparsable stored text gives an empty array, so a corrupt value acts as an empty
     * queue and is overwritten on the next write.
     */
    private fun ler(prefs: AppPrefs): JSONArray = runCatching {
        JSONArray(prefs.prefs.getString("fila_offline", null) ?: "[]")
    }.getOrDefault(JSONArray())

    /**
     * Returns the new entry's random UUID, or null if any step fails; contem can later use that id
     * to check whether the entry is still pending.
     */
    @Synchronized
    fun guardar(ctx: Context, rota: String, corpo: JSONObject, arquivo: File? = null): String? {
        val app = ctx.applicationContext
        return runCatching {
            val prefs = AppPrefs(app)
            val fila = ler(prefs)
            val id = UUID.randomUUID().toString()
            fila.put(
                JSONObject().put("id", id).put("rota", rota).put("corpo", corpo)
                    .put("criado_em", System.currentTimeMillis())
                    .apply { if (arquivo != null) put("arquivo", arquivo.absolutePath) },
            )
            val aparados = JSONArray()
            // Example: with 30 entries stored and one added, length 31 gives inicio 1, so index 0
            // (the oldest) is dropped and its file deleted.
            val inicio = maxOf(0, fila.length() - MAX_ITENS)
            for (i in 0 until fila.length()) {
                // Elements that are not objects are skipped, so they vanish from the rewritten
                // array.
                val obj = fila.optJSONObject(i) ?: continue
                if (i < inicio) apagarArquivo(obj) else aparados.put(obj)
            }
            prefs.prefs.edit { putString("fila_offline", aparados.toString()) }
            Log.w(TAG, "guardado na fila offline: $rota (${aparados.length()} pendente(s))")
            // Scheduling after every save is harmless because the KEEP policy leaves an
            // already-queued job in place.
            agendar(app)
            id
        }.onFailure { Log.w(TAG, "nao consegui guardar na fila: ${it.message}") }.getOrNull()
    }

    /**
     * Re-reads the whole queue on each call; a null id is never found.
     */
    fun contem(ctx: Context, id: String?): Boolean =
        id != null && itens(ctx).any { it.id == id }

    fun quantidade(ctx: Context): Int = runCatching { ler(AppPrefs(ctx.applicationContext)).length() }.getOrDefault(0)

    /**
     * Missing fields become empty strings, an empty body or time 0.
     */
    fun itens(ctx: Context): List<Item> = runCatching {
        val fila = ler(AppPrefs(ctx.applicationContext))
        (0 until fila.length()).mapNotNull { i ->
            val o = fila.optJSONObject(i) ?: return@mapNotNull null
            Item(
                o.optString("id"), o.optString("rota"),
                o.optJSONObject("corpo") ?: JSONObject(),
                o.optLong("criado_em", 0L), o.optString("arquivo").ifBlank { null },
            )
        }
    }.getOrDefault(emptyList())

    fun agendar(ctx: Context) {
        runCatching {
            val pedido = OneTimeWorkRequestBuilder<FilaOfflineWorker>()
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                ).build()
            // With KEEP, a new request is ignored while a job with this name is still enqueued or
            // running.
            WorkManager.getInstance(ctx.applicationContext).enqueueUniqueWork(
                NOME_TRABALHO, ExistingWorkPolicy.KEEP, pedido,
            )
        }.onFailure { Log.v(TAG, "nao consegui agendar o drenador: ${it.message}") }
    }

    fun drenarEmSegundoPlano(ctx: Context) {
        val app = ctx.applicationContext
        // Unlocked pre-check only; drenar repeats the check under the lock, so losing a race here
        // just starts a thread that returns false.
        if (drenando || quantidade(app) == 0) return
        runCatching {
            Thread({ drenarAsyncTask(this, app) }, "gk-fila-offline").apply { isDaemon = true }.start()
        }
    }

    /** O corpo da thread de [drenarEmSegundoPlano]. */
    @JvmStatic
    fun drenarAsyncTask(fila: FilaOffline, app: Context) {
        fila.drenar(app)
    }

    /**
     * Returns true when nothing is left to retry, including when there is no device token or the
     * queue is empty, and false when entries remain, another drain is running or an exception
     * escapes.
     */
    fun drenar(ctx: Context): Boolean {
        val app = ctx.applicationContext
        // Checked and set under guardar's lock, so two drains starting together cannot both pass.
        synchronized(this) {
            if (drenando) return false
            drenando = true
        }
        return try {
            val prefs = AppPrefs(app)
            val token = prefs.deviceToken() ?: return true
            val fila = ler(prefs)
            if (fila.length() == 0) return true
            val restantes = JSONArray()
            val agora = System.currentTimeMillis()
            // sem rede: os itens seguintes ficam na fila sem nova tentativa
            var spoolMorto = false
            for (i in 0 until fila.length()) {
                val item = fila.optJSONObject(i) ?: continue
                if (spoolMorto) { restantes.put(item); continue }
                // An entry without a timestamp counts as created now, so it never expires.
                val criado = item.optLong("criado_em", agora)
                val rota = item.optString("rota")
                if (agora - criado > VALIDADE_MS || rota.isBlank()) {
                    Log.w(TAG, "item $rota descartado: passou de 48h na fila")
                    apagarArquivo(item); continue
                }
                // Copies the body through its string form so the fields added below never change
                // the stored item, which may be put back into restantes.
                val corpo = runCatching { JSONObject(item.optJSONObject("corpo").toString()) }
                    .getOrDefault(JSONObject())
                corpo.put("device_token", token)
                // Message routes need a conversation; a default is fetched with a blocking call,
                // and the entry waits if none comes back.
                if (rota.startsWith("recados/") && corpo.optString("conversa").isBlank()) {
                    val padrao = runCatching { RecadosApi.conversaPadraoBloqueante(app) }.getOrNull()
                    if (padrao == null) { restantes.put(item); continue }  // sem conversa agora, tenta depois
                    corpo.put("conversa", padrao)
                }
                val arquivo = item.optString("arquivo").ifBlank { null }
                if (arquivo != null) {
                    val bytes = runCatching { File(arquivo).readBytes() }.getOrNull()
                    // A missing or empty file drops the entry without keeping it.
                    if (bytes == null || bytes.isEmpty()) {
                        Log.w(TAG, "item $rota descartado: o arquivo de audio sumiu")
                        continue
                    }
                    corpo.put("audio_b64", Base64.encodeToString(bytes, Base64.NO_WRAP))
                }
                val resp = ApiClient.enviar(rota, corpo)
                if (resp.isOk()) {
                    Log.i(TAG, "item represado ($rota) entregue agora")
                    apagarArquivo(item)
                    continue
                }
                when {
                    // -1 marks no network: this entry stays, and spoolMorto makes every later
                    // entry stay without being tried.
                    resp.status == -1 -> {
                        Log.w(TAG, "sem rede no meio da drenagem — o resto fica")
                        restantes.put(item); spoolMorto = true
                    }
                    // Statuses below 500 other than 429 count as a final rejection; 429 and 5xx
                    // fall to the branch that keeps the entry.
                    resp.status != 429 && resp.status < 500 -> {
                        Log.w(TAG, "servidor recusou de vez (http=${resp.status}, ${resp.body?.optString("erro")}) — item $rota descartado")
                        apagarArquivo(item)
                    }
                    else -> {
                        Log.w(TAG, "servidor indisponivel (http=${resp.status}) — item $rota fica")
                        restantes.put(item)
                    }
                }
            }
            synchronized(this) {
                // Entries that guardar added while this drain was sending stay, after the remaining ones.
                val lidos = (0 until fila.length()).map { fila.optJSONObject(it)?.optString("id") }.toSet()
                val atual = ler(prefs)
                for (i in 0 until atual.length()) {
                    atual.optJSONObject(i)?.takeIf { it.optString("id") !in lidos }?.let { restantes.put(it) }
                }
                prefs.prefs.edit {
                    // Removing the key when nothing remains makes ler return an empty array next
                    // time.
                    putString("fila_offline", if (restantes.length() == 0) null else restantes.toString())
                }
            }
            restantes.length() == 0
        } catch (t: Throwable) {
            Log.w(TAG, "drenagem estourou: ${t.message}"); false
        } finally {
            // Runs on every path after the flag was set, including early returns and exceptions,
            // so a failed drain does not block later ones.
            drenando = false
        }
    }

    /**
     * A failed delete is ignored.
     */
    private fun apagarArquivo(item: JSONObject) {
        val caminho = item.optString("arquivo").ifBlank { null } ?: return
        runCatching { File(caminho).delete() }
    }
}
