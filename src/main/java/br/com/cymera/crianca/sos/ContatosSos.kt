package br.com.cymera.crianca.sos

import android.content.Context
import android.util.Log
import prefs.AppPrefs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cache LOCAL da lista de contatos de emergência e do modelo do SMS, vindos
 * da resposta do servidor, pra o SOS ter para quem mandar mesmo sem rede.
 */
object ContatosSos {

    /** O cache guarda e devolve no máximo cinco contatos. */
    private const val MAX_CONTATOS = 5

    /**
     * Lê a lista: descarta quem não tem telefone válido, ordena por `ordem`,
     * tira telefones repetidos (fica o primeiro) e corta em [MAX_CONTATOS].
     */
    private fun deJson(arr: JSONArray): List<Contato> {
        val vistos = java.util.HashSet<String>()
        val out = ArrayList<Contato>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val tel = normalizar(o.optString("telefone")) ?: continue
            out.add(
                Contato(
                    id = o.optString("id").ifBlank { null },
                    nome = o.optString("nome").ifBlank { "Responsável" },
                    parentesco = o.optString("parentesco").ifBlank { null },
                    telefone = tel,
                    ordem = o.optInt("ordem", 99),
                ),
            )
        }
        // sortedBy is stable: equal ordem values keep the server's order.
        val ordenada = if (out.size <= 1) out else out.sortedBy { it.ordem }
        // Duplicates are removed after the sort, so among repeated phones the one with the lowest
        // ordem stays; take comes last, so the cap counts five distinct numbers.
        return ordenada.filter { vistos.add(it.telefone) }.take(MAX_CONTATOS)
    }

    /** Grava em JSON com os mesmos nomes de campo que [deJson] lê. */
    private fun paraJson(lista: List<Contato>): JSONArray {
        val arr = JSONArray()
        for (c in lista) {
            arr.put(JSONObject().put("id", c.id).put("nome", c.nome).put("parentesco", c.parentesco).put("telefone", c.telefone).put("ordem", c.ordem))
        }
        return arr
    }

    /**
     * Aplica a resposta do servidor no cache local: grava o modelo do SMS e,
     * quando a versão da lista mudou (ou não veio), a lista de contatos.
     * Devolve `true` só se a lista foi gravada.
     */
    fun aplicarResposta(ctx: Context, config: JSONObject?): Boolean {
        if (config == null) return false
        config.optJSONObject("sms_modelo")?.let { modelo ->
            runCatching {
                val app = ctx.applicationContext
                val prefs = AppPrefs(app)
                val texto = modelo.toString()
                val edit = prefs.prefs.edit()
                edit.putString("sos_sms_modelo", texto)
                edit.apply()
            }.onFailure { Log.w(TAG, "nao consegui gravar o modelo do SMS: ${it.message}") }
        }
        // The SMS template may already be saved even when this returns false.
        val arr = config.optJSONArray("contatos") ?: return false
        val versao = config.optString("contatos_versao").ifBlank { null }
        val prefs = AppPrefs(ctx.applicationContext).prefs
        // Mesma versão já guardada: nada a regravar.
        if (versao != null && versao == prefs.getString("sos_contatos_versao", null)) return false
        val lista = deJson(arr)
        // An empty list is still written below and replaces the previous cache.
        if (lista.isEmpty() && ler(ctx).isNotEmpty()) {
            Log.w(TAG, "servidor devolveu ZERO contatos validos — o aparelho fica sem para quem gritar")
        }
        return runCatching {
            val json = paraJson(lista).toString()
            val editContatos = prefs.edit()
            editContatos.putString("sos_contatos", json)
            editContatos.apply()
            val editVersao = prefs.edit()
            // With versao null, putString removes the stored version, so the next reply is applied
            // again.
            editVersao.putString("sos_contatos_versao", versao)
            editVersao.apply()
            Log.i(TAG, "cache de emergencia atualizado: ${lista.size} contato(s), versao=$versao")
            true
        }.getOrElse {
            Log.w(TAG, "nao consegui gravar o cache de contatos: ${it.message}")
            false
        }
    }

    /**
     * Lê a lista em cache. Vazio = ainda não houve sync neste aparelho, ou o
     * cache não pôde ser lido.
     */
    fun ler(ctx: Context): List<Contato> {
        val json = runCatching {
            AppPrefs(ctx.applicationContext).prefs.getString("sos_contatos", null)
        }.getOrNull() ?: return emptyList()
        // deJson runs again on read, so the filter, duplicate removal and cap also apply to the
        // stored list.
        return runCatching { deJson(JSONArray(json)) }.getOrElse {
            Log.w(TAG, "cache de contatos ilegivel: ${it.message}")
            emptyList()
        }
    }

    fun quantidade(ctx: Context): Int = ler(ctx).size

    /**
     * Acha o contato pelo número, tolerante à formatação (ver [mesmoNumero]).
     */
    fun encontrarPorTelefone(ctx: Context, telefone: String?): Contato? {
        if (telefone == null || telefone.isBlank()) return null
        return ler(ctx).firstOrNull { mesmoNumero(it.telefone, telefone) }
    }

    /**
     * Número = mesmos 8 ÚLTIMOS dígitos. Quando os dois têm 9 dígitos ou mais,
     * o 9º de trás pra frente também tem de bater, salvo se um deles for '9'.
     */
    fun mesmoNumero(a: String?, b: String?): Boolean {
        val da = (a ?: "").replace(Regex("[^0-9]"), "")
        val db = (b ?: "").replace(Regex("[^0-9]"), "")
        if (da.length < 8 || db.length < 8) return false
        if (da.takeLast(8) != db.takeLast(8)) return false
        // Example: 5511912345678 and 1112345678 share 12345678, and the 9th digit from the end is
        // '9' in the first, so they match; 1131234567 and 1231234567 differ there ('1' vs '2') and
        // don't.
        if (da.length >= 9 && db.length >= 9) {
            val na = da[da.length - 9]
            val nb = db[db.length - 9]
            if (na != nb && na != '9' && nb != '9') return false
        }
        return true
    }

    /** Telefone mascarado pra log: DDD e os 4 últimos dígitos. */
    fun mascarar(e164: String): String {
        val dig = e164.replace(Regex("[^0-9]"), "")
        if (dig.length < 6) return "(sem telefone)"
        // Assumes the digits begin with country code 55: 5511912345678 gives +55 11 *****-5678.
        return "+55 ${dig.substring(2, 4)} *****-${dig.takeLast(4)}"
    }

    /**
     * Normaliza pra E.164 brasileiro (`+55` + DDD + número). Null se não der
     * pra formar um número de 10 ou 11 dígitos.
     */
    fun normalizar(raw: String?): String? {
        var dig = (raw ?: "").replace(Regex("[^0-9]"), "")
        if (dig.isEmpty()) return null
        // Examples: 5511912345678 gives +5511912345678; 011912345678 loses the 0 below and also
        // gives +5511912345678.
        if (dig.length in 12..13 && dig.startsWith("55")) dig = dig.substring(2)
        if (dig.length in 11..12 && dig.startsWith("0")) dig = dig.substring(1)
        if (dig.length == 11) return "+55$dig"
        // 10 dígitos com o 3º entre 6 e 9: ganha o nono dígito.
        if (dig.length == 10 && dig[2] in '6'..'9') {
            return "+55" + dig.substring(0, 2) + "9" + dig.substring(2)
        }
        if (dig.length == 10) return "+55$dig"
        return null
    }

    /** Versão da lista em cache, ou null quando não há. */
    fun versao(ctx: Context): String? = runCatching {
        AppPrefs(ctx.applicationContext).prefs.getString("sos_contatos_versao", null)
    }.getOrNull()

    /**
     * @property ordem posição na lista (99 quando não veio).
     */
    data class Contato(
        val id: String?,
        val nome: String,
        val parentesco: String?,
        val telefone: String,
        val ordem: Int,
    ) {
        /** Primeiro nome; o nome inteiro quando não sobra nada. */
        val primeiroNome: String
            get() {
                val primeiro = nome.trim().split(" ").firstOrNull().orEmpty()
                return if (primeiro.isBlank()) nome else primeiro
            }
    }

    private const val TAG = "GkContatos"
}
