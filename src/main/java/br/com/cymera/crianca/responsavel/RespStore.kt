package br.com.cymera.crianca.responsavel

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

/**
 * Armazena a sessao do responsavel (JWT + dados), o ultimo painel recebido
 * (cache em JSON) e a fila de envio pendente.
 */
class RespStore(context: Context) {

    companion object {
        private const val TAG = "RespStore"
        private const val ARQUIVO_PREFS = "guardiao_kids_responsavel"
        private const val KEY_JWT = "jwt"
        private const val KEY_NOME = "nome"
        private const val KEY_EXP = "jwt_exp"
        private const val KEY_EMAIL = "email"
        private const val KEY_SENHA = "senha"
        private const val KEY_PEDIU_PERMS = "pediu_permissoes"
        private const val KEY_PAINEL = "painel_json"   // ultimo snapshot
        private const val KEY_PAINEL_EM = "painel_em_ms"
        private const val KEY_FILA = "fila_envio"
        // Espelho local do chat: conversas + threads.
        private const val KEY_CONVERSAS = "conversas_json"
        /**
         * Thread caches live in the same file under this prefix, so sair() removes them as well.
         */
        private const val PREFIXO_THREAD = "thread_"
        private const val KEY_TELEFONES = "telefones" // {criancaId: tel}
        private const val KEY_MSGS_LOCAIS = "msgs_locais"
        private const val KEY_POSICOES_SMS = "posicoes_sms" // {chave|"nome:"+nome -> pos}
        private const val KEY_FAMILIAS = "familias_json"
        private const val KEY_NAO_LIDAS = "nao_lidas_vistas"
        private const val KEY_SOS = "sos_json" // cache dos alertas SOS
        private const val KEY_SOS_ATIVO = "sos_ativo" // ultimo obj SOS aberto
        private const val KEY_SOS_AVISADOS = "sos_avisados" // ids ja notificados ao responsavel
        private const val KEY_RENOVADO_EM = "renovado_em_ms"
        private const val MAX_MSGS_LOCAIS = 300
        private const val MAX_SOS_AVISADOS = 60

        /** Held by [enfileirar] and by FilaEnvio's write-back, so neither overwrites the other. */
        @JvmField
        val travaFila = Any()

        /**
         * id da crianca de um filho do painel: "crianca_id" ou, na falta,
         * "id".
         */
        fun idDe(obj: JSONObject?): String {
            if (obj == null) return ""
            // A JSON null read with optString arrives as the text "null", so it is treated as
            // absent. The "id" fallback is not checked for blank, so the result may be "". The
            // result is never null.
            val v = obj.optString("crianca_id", "").takeIf { it.isNotBlank() && it != "null" }
                ?: obj.optString("id", "").takeIf { it != "null" }
            return v.orEmpty() // nunca null
        }

        /** nome de exibicao de um filho: apelido se houver, senao nome. */
        fun nomeDe(obj: JSONObject?, padrao: String = ""): String {
            if (obj == null) return padrao
            // A nickname ("apelido") wins over "nome". Blank or "null" values fall through to the
            // next field and finally to padrao.
            obj.optString("apelido", "").takeIf { it.isNotBlank() && it != "null" }?.let { return it }
            obj.optString("nome", "").takeIf { it.isNotBlank() && it != "null" }?.let { return it }
            return padrao
        }

        private fun criarPrefsCifradas(context: Context): SharedPreferences {
            val builder = MasterKey.Builder(context)
            builder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            val masterKey = builder.build()
            return try {
                EncryptedSharedPreferences.create(context, ARQUIVO_PREFS, masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
            } catch (e: Exception) {
                // Se o arquivo cifrado nao abrir, apaga e recria.
                Log.w(TAG, "Falha ao abrir prefs cifradas do responsavel, recriando arquivo", e)
                // If the file cannot be opened, everything stored here is lost, including the
                // session, the send queue and the caches. The second attempt is not caught, so a
                // repeated failure escapes from the constructor.
                context.deleteSharedPreferences(ARQUIVO_PREFS)
                EncryptedSharedPreferences.create(context, ARQUIVO_PREFS, masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
            }
        }
    }

    // Prefs cifradas com os dados do responsavel.
    private val sp = criarPrefsCifradas(context.applicationContext)

    // --- auth ---------------------------------------------------------------
    var jwt: String?
        get() = sp.getString(KEY_JWT, null)
        set(v) = sp.edit().putString(KEY_JWT, v).apply()

    // expiracao do JWT.
    var exp: Long
        get() = sp.getLong(KEY_EXP, 0L)
        set(v) = sp.edit().putLong(KEY_EXP, v).apply()

    var nome: String?
        get() = sp.getString(KEY_NOME, null)
        set(v) = sp.edit().putString(KEY_NOME, v).apply()

    var email: String?
        get() = sp.getString(KEY_EMAIL, null)
        set(v) = sp.edit().putString(KEY_EMAIL, v).apply()

    var senha: String?
        get() = sp.getString(KEY_SENHA, null)
        set(v) = sp.edit().putString(KEY_SENHA, v).apply()

    var pediuPermissoes: Boolean
        get() = sp.getBoolean(KEY_PEDIU_PERMS, false)
        set(v) = sp.edit().putBoolean(KEY_PEDIU_PERMS, v).apply()

    /**
     * This only checks that a token is present. exp is not consulted here.
     */
    val logado: Boolean get() = !jwt.isNullOrBlank()

    fun sair() {
        // This wipes the whole file, not just auth: caches, threads, the send queue, SOS ids and
        // pediuPermissoes go too.
        sp.edit().clear().apply()
    }

    // --- cache do painel ----------------------------------------------------
    var painelJson: String?
        get() = sp.getString(KEY_PAINEL, null)
        set(v) = sp.edit().putString(KEY_PAINEL, v).apply()

    var painelEmMs: Long
        get() = sp.getLong(KEY_PAINEL_EM, 0L)
        set(v) = sp.edit().putLong(KEY_PAINEL_EM, v).apply()

    /** Filhos da familia, lidos do ultimo painel salvo. */
    fun filhos(): List<JSONObject> {
        // A missing or unparseable painel yields an empty list instead of throwing. The painel is
        // re-parsed on every call.
        val obj = runCatching { painelJson?.let { JSONObject(it) } }.getOrNull() ?: return emptyList()
        val arr = obj.optJSONArray("criancas") ?: return emptyList()
        val out = ArrayList<JSONObject>(arr.length())
        // Entries that are not objects are skipped.
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { out.add(it) }
        return out
    }

    /** Procura um filho do painel pelo id da crianca. */
    fun filho(criancaId: String?): JSONObject? {
        // Blank or null ids return null without parsing the painel.
        if (criancaId.isNullOrBlank()) return null
        return filhos().firstOrNull { idDe(it) == criancaId }
    }

    /** Procura um filho do painel pelo nome (comparacao normalizada). */
    fun filhoPorNome(nome: String?): JSONObject? {
        val alvo = Textos.chaveNome(nome)
        if (alvo.isBlank()) return null
        return filhos().firstOrNull {
            // The search matches either nome or apelido, and the first child in painel order wins.
            Textos.chaveNome(it.optString("nome")) == alvo ||
                Textos.chaveNome(it.optString("apelido")) == alvo
        }
    }

    /**
     * Procura um filho do painel pelo telefone. Preferimos o telefone
     * guardado por crianca_id; como fallback varremos a lista.
     */
    @Throws(IOException::class)
    fun filhoPorTelefone(tel: String?): JSONObject? {
        if (tel.isNullOrBlank()) return null
        // Mapa tel guardado -> crianca_id
        val mapa = telefonesMapa()
        // The first stored phone that matches wins, in the map's key order. If that id is no
        // longer in the painel, the search falls back to scanning telefone_chip.
        val id = mapa.keys().asSequence().firstOrNull { Textos.mesmoTelefone(mapa.optString(it), tel) }
        if (id != null) filho(id)?.let { return it }
        return filhos().firstOrNull { Textos.mesmoTelefone(it.optString("telefone_chip"), tel) }
    }

    // --- espelho local das conversas ----------------------------------------
    var conversasJson: String?
        get() = sp.getString(KEY_CONVERSAS, null)
        set(v) = sp.edit().putString(KEY_CONVERSAS, v).apply()

    /** Thread guardada em cache pela chave. */
    fun threadCache(chave: String): String? = sp.getString(PREFIXO_THREAD + chave, null)

    fun guardarThreadCache(chave: String, json: String?) {
        sp.edit().putString(PREFIXO_THREAD + chave, json).apply()
    }

    /** Telefone do chip do filho (do painel ou do mapa de cache). */
    fun telefoneDe(criancaId: String?): String? {
        if (criancaId.isNullOrBlank()) return null
        // The painel's phone takes priority over the cached map. The map only fills in when the
        // painel has no usable telefone_chip.
        val doPainel = filho(criancaId)?.optString("telefone_chip", "")
            ?.takeIf { it.isNotBlank() && it != "null" }
        if (!doPainel.isNullOrBlank()) return doPainel
        // A missing or blank entry gives null rather than "".
        return telefonesMapa().optString(criancaId, "").ifBlank { null }
    }

    /** Guarda telefone conhecido de uma crianca. */
    fun guardarTelefone(criancaId: String, tel: String) {
        if (criancaId.isBlank() || tel.isBlank()) return
        val mapa = telefonesMapa()
        // A failed put is ignored, but the map is still rewritten.
        runCatching { mapa.put(criancaId, tel) }
        sp.edit().putString(KEY_TELEFONES, mapa.toString()).apply()
    }

    private fun telefonesMapa(): JSONObject =
        runCatching { sp.getString(KEY_TELEFONES, null)?.let { JSONObject(it) } }.getOrNull()
            ?: JSONObject()

    // --- posicoes recebidas por SMS -----------------------------------------
    fun guardarPosicaoSms(chave: String, pos: JSONObject) {
        // A blank key returns without writing anything.
        val k = chave.ifBlank { return }
        val mapa = posicoesMapa()
        runCatching { mapa.put(k, pos) }
        sp.edit().putString(KEY_POSICOES_SMS, mapa.toString()).apply()
    }

    /** Ultima posicao por SMS de uma crianca: primeiro pela chave,
     *  senao por "nome:"+nome. */
    fun posicaoSms(idOuNome: String?, nomePesquisado: String?): JSONObject? {
        val mapa = posicoesMapa()
        idOuNome.orEmpty().takeIf { it.isNotBlank() }?.let {
            mapa.optJSONObject(it)?.let { p -> return p }
        }
        val nome = Textos.chaveNome(nomePesquisado)
        // The fallback key is "nome:" plus the normalized name. Writers must store positions under
        // this same form to be found here.
        if (nome.isNotBlank()) mapa.optJSONObject("nome:$nome")?.let { return it }
        return null
    }

    private fun posicoesMapa(): JSONObject =
        runCatching { sp.getString(KEY_POSICOES_SMS, null)?.let { JSONObject(it) } }.getOrNull()
            ?: JSONObject()

    // --- familias do responsavel -------------------------------------------
    var familiasJson: String?
        get() = sp.getString(KEY_FAMILIAS, null)
        set(v) = sp.edit().putString(KEY_FAMILIAS, v).apply()

    // --- mensagens locais ---------------------------------------------------
    fun guardarMsgLocal(m: JSONObject) {
        val lista = msgsLocais().toMutableList()
        // Substitui se ja existir o mesmo id_local.
        val idLocal = m.optString("id_local", "")
        // A replaced message moves to the end of the list. Messages without an id_local are always
        // appended, so repeats of those can accumulate.
        if (idLocal.isNotBlank()) lista.removeAll { it.optString("id_local") == idLocal }
        lista.add(m)
        // Limite de itens
        val limitada = if (lista.size > MAX_MSGS_LOCAIS) lista.subList(lista.size - MAX_MSGS_LOCAIS, lista.size) else lista
        sp.edit().putString(KEY_MSGS_LOCAIS, JSONArray(limitada).toString()).apply()
    }

    fun msgsLocais(): List<JSONObject> {
        val arr = runCatching { sp.getString(KEY_MSGS_LOCAIS, null)?.let { JSONArray(it) } }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    fun removerMsgLocal(idLocal: String) {
        if (idLocal.isBlank()) return
        val novas = msgsLocais().toMutableList()
        val removeu = novas.removeAll { it.optString("id_local") == idLocal }
        // The list is only written back when something was actually removed.
        if (removeu) sp.edit().putString(KEY_MSGS_LOCAIS, JSONArray(novas).toString()).apply()
    }

    // --- contagem de threads nao lidas vista --------------------------------
    var naoLidasVistas: Int
        get() = sp.getInt(KEY_NAO_LIDAS, 0)
        set(v) = sp.edit().putInt(KEY_NAO_LIDAS, v).apply()

    var renovadoEmMs: Long
        get() = sp.getLong(KEY_RENOVADO_EM, 0L)
        set(v) = sp.edit().putLong(KEY_RENOVADO_EM, v).apply()

    // --- SOS ----------------------------------------------------------------
    /** Alertas SOS abertos do painel atual (cache). */
    fun sosAbertos(): List<JSONObject> {
        val arr = runCatching { getSosJson()?.let { JSONArray(it) } }.getOrNull() ?: return emptyList()
        val out = ArrayList<JSONObject>()
        for (i in 0 until arr.length()) {
            // An alert with no "status" field counts as open.
            arr.optJSONObject(i)?.let { if (it.optString("status", "aberto") == "aberto") out.add(it) }
        }
        return out
    }

    /** Array cru de SOS do painel. */
    fun getSosJson(): String? = sp.getString(KEY_SOS, null)
    fun setSosJson(json: String?) = sp.edit().putString(KEY_SOS, json).apply()

    // SOS aberto atualmente (snapshot JSON cru).
    fun getSosAtivoJson(): String? = sp.getString(KEY_SOS_ATIVO, null)
    fun setSosAtivoJson(json: String?) = sp.edit().putString(KEY_SOS_ATIVO, json).apply()

    /** Ja avisamos o responsavel sobre este alerta SOS? */
    fun sosJaAvisado(id: Long): Boolean {
        val arr = runCatching { sp.getString(KEY_SOS_AVISADOS, null)?.let { JSONArray(it) } }.getOrNull() ?: return false
        return (0 until arr.length()).any { arr.optLong(it) == id }
    }

    /** Marca um SOS como ja avisado (mantem so os ultimos N ids). */
    fun marcarSosAvisado(id: Long) {
        // An unreadable stored array is treated as empty, so earlier ids are lost.
        val arr = runCatching { sp.getString(KEY_SOS_AVISADOS, null)?.let { JSONArray(it) } }.getOrNull() ?: JSONArray()
        arr.put(id)
        // Only the last 60 ids are kept. For example, with 61 entries, indices 1..60 are copied
        // and the oldest is dropped.
        val limitado = if (arr.length() > MAX_SOS_AVISADOS) {
            JSONArray().also { n -> for (i in arr.length() - MAX_SOS_AVISADOS until arr.length()) n.put(arr.optLong(i)) }
        } else arr
        sp.edit().putString(KEY_SOS_AVISADOS, limitado.toString()).apply()
    }

    /** Alerta SOS aberto da crianca (por crianca_id), se houver. */
    fun sosAbertoDe(criancaId: String?): JSONObject? {
        if (criancaId.isNullOrBlank()) return null
        return sosAbertos().firstOrNull { it.optString("crianca_id") == criancaId }
    }

    // --- fila de envio ------------------------------------------------------
    fun fila(): JSONArray = runCatching { sp.getString(KEY_FILA, null)?.let { JSONArray(it) } }.getOrNull() ?: JSONArray()

    /**
     * The whole queue is read, appended to and rewritten on each call.
     * All of it under [travaFila].
     */
    fun enfileirar(item: JSONObject) {
        synchronized(travaFila) {
            val f = fila()
            f.put(item)
            salvarFila(f)
        }
    }

    fun salvarFila(arr: JSONArray) {
        sp.edit().putString(KEY_FILA, arr.toString()).apply()
    }
}
