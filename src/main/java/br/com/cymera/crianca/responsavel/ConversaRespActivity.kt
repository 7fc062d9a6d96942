package br.com.cymera.crianca.responsavel

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.listeners.ChatTheme
import br.com.cymera.crianca.R
import br.com.cymera.crianca.mensagens.GravadorAudio
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A conversa do responsável com um filho (ou a da família): as mensagens do servidor
 * (`recados/abrir`), os recados por SMS guardados no [RespStore] e o que ainda espera na fila de
 * envio. Texto digitado ou ditado e áudio gravado (segurando o botão) saem pela [FilaEnvio]; sem
 * internet, o texto para um filho também vai por SMS ao chip dele. Tocar numa bolha de áudio toca
 * o áudio (`recados/audio/url`).
 *
 * Abra com [intent]. Sem o id da conversa, a conversa direta com a criança é aberta no servidor
 * (`recados/direta`). A última conversa lida fica em cache para quando não houver rede.
 */
class ConversaRespActivity : AppCompatActivity() {

    private lateinit var store: RespStore
    private lateinit var lista: LinearLayout
    private lateinit var rolagem: ScrollView
    private lateinit var tituloView: TextView
    private lateinit var aviso: TextView
    private lateinit var campo: EditText
    private lateinit var botaoGravar: Button

    private var conversaId: String? = null
    private var criancaId: String? = null
    private var titulo = ""
    private var tipo = ""

    /** A última conversa lida do servidor (ou do cache, sem rede). */
    private var thread: JSONObject? = null
    private var buscando = false
    /** Pedido de recarga que chegou durante outra; roda quando ela acabar. */
    private var deNovo = false

    private var gravador: GravadorAudio? = null
    private var player: MediaPlayer? = null
    private var reconhecedor: SpeechRecognizer? = null
    /** Quem pediu o microfone: [PEDIDO_FALAR] ou [PEDIDO_GRAVAR]. */
    private var pedido: String? = null

    /**
     * Enfileirar e drenar passam por esta via única: a drenagem regrava a fila inteira no fim, e um
     * item enfileirado no meio dela se perderia.
     */
    private val serial = Dispatchers.IO.limitedParallelism(1)

    /** Registrado na construção, como o AndroidX exige. */
    private val permMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        onMicPermissionResult(this, it)
    }

    /** Uma bolha da conversa, de qualquer origem. */
    private class Bolha(
        val emMs: Long, val minha: Boolean, val autor: String, val texto: String, val rodape: String,
        val audioId: Long?,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = RespStore(this)
        // Só quem está logado conversa.
        if (!store.logado) {
            finish()
            return
        }
        conversaId = intent.getStringExtra(EXTRA_CONVERSA)?.takeIf { it.isNotBlank() && it != "null" }
        criancaId = intent.getStringExtra(EXTRA_CRIANCA)?.takeIf { it.isNotBlank() && it != "null" }
        titulo = intent.getStringExtra(EXTRA_TITULO).orEmpty()
        tipo = intent.getStringExtra(EXTRA_TIPO) ?: if (criancaId != null) "crianca" else "grupo"
        thread = lerCache()
        setContentView(montar())
        render()
    }

    override fun onResume() {
        super.onResume()
        carregar()
    }

    override fun onPause() {
        super.onPause()
        pararAudio()
        runCatching { reconhecedor?.destroy() }
        reconhecedor = null
        // Sair da tela no meio de uma gravação descarta o áudio.
        terminarGravacao(false)
    }

    // ── Montagem ─────────────────────────────────────────────────────────────────────────

    private fun montar(): View {
        val raiz = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        // Topo: Voltar + título.
        val topo = UiResp.linha(this).apply {
            setPadding(UiResp.dp(this@ConversaRespActivity, 10f), UiResp.dp(this@ConversaRespActivity, 8f),
                UiResp.dp(this@ConversaRespActivity, 10f), UiResp.dp(this@ConversaRespActivity, 4f))
        }
        topo.addView(UiResp.botaoNeutro(this, getString(R.string.resp_voltar)) { onBackClick(this) })
        tituloView = UiResp.titulo(this, tituloAtual(), 18f).apply {
            gravity = Gravity.CENTER
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        topo.addView(tituloView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        raiz.addView(topo, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        // Aviso (sem internet, envio por SMS, falhas). Some quando não há o que dizer.
        aviso = UiResp.texto(this, "", 13f, ChatTheme.getTextPrimaryColor(this)).apply {
            gravity = Gravity.CENTER
            visibility = View.GONE
            background = GradientDrawable().apply {
                cornerRadius = UiResp.dp(this@ConversaRespActivity, 12f).toFloat()
                setColor(ChatTheme.getCardColor(this@ConversaRespActivity))
            }
            setPadding(UiResp.dp(this@ConversaRespActivity, 10f), UiResp.dp(this@ConversaRespActivity, 6f),
                UiResp.dp(this@ConversaRespActivity, 10f), UiResp.dp(this@ConversaRespActivity, 6f))
        }
        raiz.addView(aviso, UiResp.lp(this, baixo = 4f).apply {
            leftMargin = UiResp.dp(this@ConversaRespActivity, 10f)
            rightMargin = UiResp.dp(this@ConversaRespActivity, 10f)
        })

        // Mensagens.
        lista = UiResp.coluna(this, 10f)
        rolagem = ScrollView(this).apply {
            isFillViewport = true
            addView(lista, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        }
        raiz.addView(rolagem, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        // Barra de envio: campo + Enviar; Gravar (segurando) + Falar.
        val barra = UiResp.coluna(this, 10f)
        val linhaTexto = UiResp.linha(this)
        campo = UiResp.campo(
            this, getString(R.string.msg_dite),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
        ).apply { maxLines = 4 }
        linhaTexto.addView(campo, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        linhaTexto.addView(
            UiResp.botaoVerde(this, getString(R.string.msg_enviar)) { onSendTextClick(this) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { marginStart = UiResp.dp(this@ConversaRespActivity, 8f) },
        )
        barra.addView(linhaTexto, UiResp.lp(this))

        val linhaVoz = UiResp.linha(this)
        // O botão de gravar responde ao toque (apertar grava, soltar envia), não ao clique.
        botaoGravar = UiResp.botao(this, getString(R.string.msg_gravar), ChatTheme.getAccentColor(this), altura = 64f) { emptyAction() }
        botaoGravar.setOnTouchListener { v, ev -> segurarParaGravar(v, ev) }
        linhaVoz.addView(botaoGravar, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f))
        linhaVoz.addView(
            UiResp.botaoNeutro(this, getString(R.string.msg_falar)) { onSpeakClick(this) },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                .apply { marginStart = UiResp.dp(this@ConversaRespActivity, 8f) },
        )
        barra.addView(linhaVoz, UiResp.lp(this, topo = 8f))
        raiz.addView(barra, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        return UiResp.tela(this, raiz, rolavel = false)
    }

    private fun tituloAtual(): String =
        titulo.ifBlank {
            thread?.optJSONObject("conversa")?.optString("titulo", "")?.takeIf { it.isNotBlank() && it != "null" }
                ?: getString(R.string.resp_conv_titulo)
        }

    private fun mostrarAviso(texto: String) {
        aviso.text = texto
        aviso.visibility = View.VISIBLE
    }

    private fun esconderAviso() {
        aviso.visibility = View.GONE
    }

    // ── Conversa: servidor, cache e o que é local ─────────────────────────────────────────

    /** A conversa guardada pela última leitura, pelo id ou, sem ele, pela criança. */
    private fun lerCache(): JSONObject? {
        val bruto = conversaId?.let { store.threadCache(it) } ?: criancaId?.let { store.threadCache(CACHE_CRIANCA + it) }
        return bruto?.let { runCatching { JSONObject(it) }.getOrNull() }
    }

    /**
     * Com rede: drena a fila (o que ficou preso sai antes, em ordem) e relê a conversa. Sem rede,
     * mostra o que há guardado.
     */
    private fun carregar() {
        // Sem login a tela fecha sem ser montada.
        if (!::lista.isInitialized) return
        if (buscando) {
            deNovo = true
            return
        }
        if (!Rede.temInternet(this)) {
            mostrarAviso(getString(R.string.resp_conv_sem_internet))
            render()
            return
        }
        buscando = true
        val app = applicationContext
        lifecycleScope.launch {
            val (id, r) = withContext(serial) {
                FilaEnvio.INSTANCE.drenar(app)
                abrirNoServidor(app)
            }
            buscando = false
            val json = r?.json
            when {
                // Nem conversa nem criança: só o que há localmente.
                r == null -> esconderAviso()
                id != null && r.ok && json != null -> {
                    conversaId = id
                    guardarThread(id, json)
                    esconderAviso()
                }
                r.semRede -> mostrarAviso(getString(R.string.resp_conv_sem_internet))
                else -> mostrarAviso(getString(R.string.resp_painel_erro, r.motivo()))
            }
            render()
            if (deNovo) {
                deNovo = false
                carregar()
            }
        }
    }

    /** O id da conversa (aberta agora pela `recados/direta` se faltava) e a resposta da leitura. */
    private fun abrirNoServidor(app: Context): Pair<String?, RespApi.Resp?> {
        var id = conversaId
        if (id == null) {
            val crianca = criancaId ?: return null to null
            val d = FilaEnvio.INSTANCE.abrirDireta(app, crianca)
            id = d.json?.optString("conversa_id", "")?.takeIf { d.ok && it.isNotBlank() && it != "null" }
                ?: return null to d
        }
        return id to RespApi.chamar(app, "recados/abrir", JSONObject().put("conversa", id).put("limite", 60))
    }

    private fun guardarThread(id: String, json: JSONObject) {
        thread = json
        store.guardarThreadCache(id, json.toString())
        // Também pela criança, para a tela aberta do painel do filho (sem id) achar offline.
        criancaId?.let { store.guardarThreadCache(CACHE_CRIANCA + it, json.toString()) }
    }

    /** A mensagem local (ou o item da fila) é desta conversa? */
    private fun daConversa(m: JSONObject): Boolean {
        val conversa = conversaId
        if (conversa != null && m.optString("conversa", "") == conversa) return true
        val cid = m.optString("crianca_id", "")
        criancaId?.let { return cid == it }
        // Sem criança nem conversa (SMS de quem não foi reconhecido): pelo nome.
        return conversa == null && cid.isBlank() &&
            Textos.chaveNome(m.optString("nome", "")) == Textos.chaveNome(titulo)
    }

    private fun rotuloAudio(seg: Int): String =
        if (seg <= 0) getString(R.string.msg_audio_sem_tempo) else getString(R.string.msg_audio_rotulo, seg)

    /** Bolha de uma mensagem local ou de um item da fila (sem "minha", é um envio daqui). */
    private fun bolhaLocal(m: JSONObject): Bolha {
        val minha = m.optBoolean("minha", true)
        val ms = m.optLong("quando_ms", 0L)
        val texto = if (m.optString("tipo") == "audio") rotuloAudio(m.optInt("seg", 0)) else m.optString("corpo", "")
        val rodape = ArrayList<String>()
        rodape.add(Horario.curto(ms))
        if (m.optString("origem") == "sms") rodape.add(getString(R.string.msg_por_sms))
        when (m.optString("estado", if (minha) "pendente" else "")) {
            "pendente" -> rodape.add(getString(R.string.msg_pendente))
            "falhou" -> rodape.add(getString(R.string.msg_falhou))
        }
        return Bolha(ms, minha, if (minha) "" else m.optString("nome", ""), texto, rodape.joinToString(" · "), null)
    }

    private fun render() {
        tituloView.text = tituloAtual()
        lista.removeAllViews()
        val bolhas = ArrayList<Bolha>()

        // Do servidor (sistema e apagadas não aparecem).
        val msgs = thread?.optJSONArray("mensagens")
        if (msgs != null) for (i in 0 until msgs.length()) {
            val o = msgs.optJSONObject(i) ?: continue
            val tipoMsg = o.optString("tipo", "").ifBlank { "texto" }
            if (tipoMsg == "sistema" || o.optBoolean("apagada", false)) continue
            val minha = o.optBoolean("sou_eu", false)
            val ms = Horario.ms(o.optString("criado_em", ""))
            val audio = tipoMsg == "audio"
            val expirado = o.optBoolean("audio_expirado", false)
            val texto = when {
                audio && expirado -> getString(R.string.msg_audio_expirado)
                audio -> rotuloAudio(if (o.isNull("audio_seg")) 0 else o.optInt("audio_seg", 0))
                o.isNull("corpo") -> ""
                else -> o.optString("corpo", "")
            }
            // Marcas de entrega nas minhas: enviado "·", entregue "✓", lido "✓✓".
            val marca = if (!minha) "" else when (o.optString("estado", "")) {
                "enviado" -> " ·"
                "entregue" -> " ✓"
                "lido" -> " ✓✓"
                else -> ""
            }
            // Só o áudio que ainda existe vira bolha tocável.
            val audioId = if (audio && o.optBoolean("tem_audio", false) && !expirado) o.optLong("id", 0L) else null
            val autor = if (o.isNull("autor_nome")) "" else o.optString("autor_nome", "")
            bolhas.add(Bolha(ms, minha, autor, texto, Horario.curto(ms) + marca, audioId))
        }

        // Guardadas aqui: SMS recebidos do filho e os envios deste aparelho ainda não confirmados.
        val idsLocais = HashSet<String>()
        for (m in store.msgsLocais()) {
            if (!daConversa(m)) continue
            idsLocais.add(m.optString("id_local", ""))
            bolhas.add(bolhaLocal(m))
        }
        // Itens da fila sem cópia local.
        val fila = store.fila()
        for (i in 0 until fila.length()) {
            val item = fila.optJSONObject(i) ?: continue
            if (!daConversa(item) || item.optString("id_local", "") in idsLocais) continue
            bolhas.add(bolhaLocal(item))
        }

        bolhas.sortBy { it.emMs }
        if (bolhas.isEmpty()) {
            lista.addView(UiResp.texto(this, getString(R.string.msg_vazio), 15f, ChatTheme.getHintTextColor(this)).apply {
                gravity = Gravity.CENTER
                setPadding(0, UiResp.dp(this@ConversaRespActivity, 30f), 0, UiResp.dp(this@ConversaRespActivity, 30f))
            }, UiResp.lp(this))
        } else {
            for (b in bolhas) lista.addView(viewDaBolha(b), UiResp.lp(this, topo = 6f))
        }
        // Depois desta passada terminar de pôr as views.
        rolagem.post { scrollToEnd(this) }
    }

    /** A bolha: as minhas à direita com borda de destaque, as dos outros à esquerda. */
    private fun viewDaBolha(b: Bolha): View {
        val dentro = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = ChatTheme.createBubbleDrawable(
                this@ConversaRespActivity,
                if (b.minha) ChatTheme.getSurfaceVariantColor(this@ConversaRespActivity) else ChatTheme.getOwnBubbleColor(this@ConversaRespActivity),
                if (b.minha) ChatTheme.getAccentColor(this@ConversaRespActivity) else ChatTheme.getCardColor(this@ConversaRespActivity),
                16f,
            )
            setPadding(UiResp.dp(this@ConversaRespActivity, 12f), UiResp.dp(this@ConversaRespActivity, 8f),
                UiResp.dp(this@ConversaRespActivity, 12f), UiResp.dp(this@ConversaRespActivity, 8f))
        }
        val larguraMax = (resources.displayMetrics.widthPixels * 0.8f).toInt()
        if (!b.minha && b.autor.isNotBlank()) {
            dentro.addView(UiResp.texto(this, b.autor, 12f, ChatTheme.getAccentColor(this)).apply {
                setTypeface(typeface, Typeface.BOLD)
                maxWidth = larguraMax
            })
        }
        dentro.addView(UiResp.texto(this, b.texto, 17f).apply { maxWidth = larguraMax })
        if (b.rodape.isNotBlank()) {
            dentro.addView(UiResp.texto(this, b.rodape, 11f, ChatTheme.getHintTextColor(this)).apply {
                gravity = if (b.minha) Gravity.END else Gravity.START
                maxWidth = larguraMax
            })
        }
        b.audioId?.let { id ->
            // A bolha inteira é o botão de tocar.
            dentro.isClickable = true
            dentro.contentDescription = b.texto
            dentro.setOnClickListener { v -> onAudioBubbleClick(this, id, v) }
        }
        val trilho = LinearLayout(this).apply { gravity = if (b.minha) Gravity.END else Gravity.START }
        trilho.addView(dentro, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            if (b.minha) leftMargin = UiResp.dp(this@ConversaRespActivity, 40f) else rightMargin = UiResp.dp(this@ConversaRespActivity, 40f)
        })
        return trilho
    }

    // ── Envio ────────────────────────────────────────────────────────────────────────────

    /** A cópia local de um envio: aparece como pendente até a fila entregar (ou marcar falhou). */
    private fun copiaLocal(item: JSONObject): JSONObject = JSONObject()
        .put("id_local", item.optString("id_local"))
        .put("conversa", item.optString("conversa", ""))
        .put("crianca_id", item.optString("crianca_id", ""))
        .put("nome", store.nome ?: "")
        .put("tipo", item.optString("tipo", "texto"))
        .put("corpo", item.optString("corpo", ""))
        .put("seg", item.optInt("seg", 0))
        .put("quando_ms", item.optLong("quando_ms", System.currentTimeMillis()))
        .put("minha", true)
        .put("origem", "app")
        .put("estado", "pendente")

    private fun enviarTexto(texto: String) {
        val item = FilaEnvio.INSTANCE.itemTexto(conversaId, criancaId, texto, FilaEnvio.INSTANCE.novoId())
        val local = copiaLocal(item)
        if (!Rede.temInternet(this)) {
            // Sem internet o texto fica na fila e, para um filho, vai também por SMS ao chip dele.
            val crianca = criancaId
            if (crianca != null && tipo == "crianca") {
                val telefone = store.telefoneDe(crianca)
                if (telefone == null) {
                    mostrarAviso(getString(R.string.resp_sem_numero))
                } else {
                    val envio = SmsDoRelogio.INSTANCE.enviarRecado(this, telefone, store.nome, texto)
                    if (envio.ok) {
                        local.put("origem", "sms")
                        mostrarAviso(getString(R.string.msg_foi_por_sms))
                    } else {
                        mostrarAviso(getString(R.string.msg_guardada))
                    }
                }
            } else {
                mostrarAviso(getString(R.string.msg_guardada))
            }
        }
        enviar(item, local)
    }

    /** Guarda a cópia local, enfileira e, com rede, drena a fila e relê a conversa. */
    private fun enviar(item: JSONObject, local: JSONObject) {
        lifecycleScope.launch {
            withContext(serial) {
                store.guardarMsgLocal(local)
                store.enfileirar(item)
            }
            render()
            if (Rede.temInternet(this@ConversaRespActivity)) carregar()
        }
    }

    private fun temMicrofone(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    private fun pedirMicrofone(quem: String) {
        pedido = quem
        runCatching { permMic.launch(Manifest.permission.RECORD_AUDIO) }
            .onFailure { mostrarAviso(getString(R.string.msg_gravar_falhou)) }
    }

    private fun segurarParaGravar(v: View, ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> iniciarGravacao()
            MotionEvent.ACTION_UP -> {
                v.performClick()
                terminarGravacao(true)
            }
            MotionEvent.ACTION_CANCEL -> terminarGravacao(false)
        }
        return true
    }

    private fun iniciarGravacao() {
        if (gravador != null) return
        if (!temMicrofone()) {
            pedirMicrofone(PEDIDO_GRAVAR)
            return
        }
        pararAudio()
        val g = GravadorAudio(this)
        // No limite de tempo o áudio vai como se o botão tivesse sido solto.
        if (!g.iniciar { runOnUiThread { terminarGravacao(true) } }) {
            mostrarAviso(getString(R.string.msg_gravar_falhou))
            return
        }
        gravador = g
        botaoGravar.text = getString(R.string.msg_falar_ouvindo)
    }

    /** Para a gravação: envia o áudio ([mandar]) ou o descarta. Uma segunda chamada não faz nada. */
    private fun terminarGravacao(mandar: Boolean) {
        val g = gravador ?: return
        gravador = null
        botaoGravar.text = getString(R.string.msg_gravar)
        if (!mandar) {
            g.cancelar()
            return
        }
        // Gravação curta demais (ou que falhou) não vai.
        val r = g.parar()
        if (r == null) {
            mostrarAviso(getString(R.string.msg_curto))
            return
        }
        val item = FilaEnvio.INSTANCE.itemAudio(conversaId, criancaId, r.arquivo.absolutePath, r.segundos, FilaEnvio.INSTANCE.novoId())
        if (!Rede.temInternet(this)) mostrarAviso(getString(R.string.msg_audio_pendente))
        enviar(item, copiaLocal(item))
    }

    /** Texto ditado: vai para o campo, para o responsável conferir e enviar. */
    private fun aoOuvir(texto: String) {
        val atual = campo.text.toString().trim()
        campo.setText(if (atual.isEmpty()) texto else "$atual $texto")
        campo.setSelection(campo.text.length)
        esconderAviso()
    }

    private fun pararAudio() {
        runCatching {
            player?.run {
                if (isPlaying) stop()
                release()
            }
        }
        player = null
    }

    private fun tocarAudio(url: String) {
        pararAudio()
        val mp = MediaPlayer()
        player = mp
        runCatching {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            mp.setDataSource(url)
            mp.setOnPreparedListener {
                esconderAviso()
                it.start()
            }
            mp.setOnCompletionListener { if (player === it) pararAudio() }
            mp.setOnErrorListener { p, _, _ ->
                if (player === p) pararAudio()
                mostrarAviso(getString(R.string.msg_audio_falhou))
                true
            }
            mp.prepareAsync()
        }.onFailure {
            pararAudio()
            mostrarAviso(getString(R.string.msg_audio_falhou))
        }
    }

    companion object {
        const val EXTRA_CONVERSA = "conversa_id"
        const val EXTRA_CRIANCA = "crianca_id"
        const val EXTRA_TITULO = "titulo"
        const val EXTRA_TIPO = "tipo"

        private const val PEDIDO_FALAR = "falar"
        private const val PEDIDO_GRAVAR = "gravar"

        /** Prefixo do cache da conversa guardada pela criança (quando não se sabe o id). */
        private const val CACHE_CRIANCA = "crianca:"

        /**
         * A conversa [conversaId] ou, sem ela, a direta com a criança [criancaId]; [tipo] é o tipo
         * do outro lado ("crianca", "grupo", ...). Serve também de um contexto de aplicação.
         */
        @JvmStatic
        @JvmOverloads
        fun intent(ctx: Context, conversaId: String?, criancaId: String?, titulo: String, tipo: String? = null): Intent =
            Intent(ctx, ConversaRespActivity::class.java)
                .putExtra(EXTRA_CONVERSA, conversaId)
                .putExtra(EXTRA_CRIANCA, criancaId)
                .putExtra(EXTRA_TITULO, titulo)
                .putExtra(EXTRA_TIPO, tipo)

        @JvmStatic
        fun onBackClick(activity: ConversaRespActivity): Any {
            activity.finish()
            return Unit
        }

        /** Enviar: o texto do campo (aparado; vazio não vai). */
        @JvmStatic
        fun onSendTextClick(activity: ConversaRespActivity): Any {
            val texto = activity.campo.text.toString().trim()
            if (texto.isEmpty()) return Unit
            activity.campo.setText("")
            activity.enviarTexto(texto)
            return Unit
        }

        /** Falar: ditado em pt-BR; o texto ouvido vai para o campo. */
        @JvmStatic
        fun onSpeakClick(activity: ConversaRespActivity): Any {
            val disponivel = runCatching { SpeechRecognizer.isRecognitionAvailable(activity) }.getOrDefault(false)
            if (!disponivel) {
                activity.mostrarAviso(activity.getString(R.string.msg_falar_nada))
                return Unit
            }
            if (!activity.temMicrofone()) {
                activity.pedirMicrofone(PEDIDO_FALAR)
                return Unit
            }
            // Um reconhecedor por vez: o anterior é destruído antes.
            runCatching { activity.reconhecedor?.destroy() }
            activity.reconhecedor = null
            val r = runCatching { SpeechRecognizer.createSpeechRecognizer(activity) }.getOrNull()
            if (r == null) {
                activity.mostrarAviso(activity.getString(R.string.msg_falar_nada))
                return Unit
            }
            activity.reconhecedor = r
            r.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {
                    activity.mostrarAviso(activity.getString(R.string.msg_falar_ouvindo))
                }
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onError(error: Int) {
                    activity.mostrarAviso(activity.getString(R.string.msg_falar_nada))
                }
                override fun onResults(results: Bundle?) {
                    val texto = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim().orEmpty()
                    if (texto.isEmpty()) activity.mostrarAviso(activity.getString(R.string.msg_falar_nada)) else activity.aoOuvir(texto)
                }
                override fun onPartialResults(partialResults: Bundle?) {}
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
            val pedidoFala = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR")
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            runCatching { r.startListening(pedidoFala) }
                .onFailure { activity.mostrarAviso(activity.getString(R.string.msg_falar_nada)) }
            return Unit
        }

        /**
         * Resposta do pedido de microfone: concedido, segue o que pediu (o ditado começa; para
         * gravar, basta segurar o botão de novo); negado, avisa.
         */
        @JvmStatic
        fun onMicPermissionResult(activity: ConversaRespActivity, concedida: Boolean) {
            val quem = activity.pedido
            activity.pedido = null
            when {
                !concedida -> activity.mostrarAviso(activity.getString(R.string.msg_gravar_falhou))
                quem == PEDIDO_FALAR -> onSpeakClick(activity)
                else -> activity.mostrarAviso(activity.getString(R.string.msg_gravar))
            }
        }

        /** Toque numa bolha de áudio: busca a URL do áudio e toca. */
        @JvmStatic
        fun onAudioBubbleClick(activity: ConversaRespActivity, audioId: Long, bolha: View) {
            activity.pararAudio()
            activity.mostrarAviso(activity.getString(R.string.msg_audio_carregando))
            val app = activity.applicationContext
            activity.lifecycleScope.launch {
                val r = withContext(Dispatchers.IO) {
                    RespApi.chamar(app, "recados/audio/url", JSONObject().put("mensagem", audioId))
                }
                val url = r.json?.optString("url", "")?.takeIf { r.ok && it.isNotBlank() && it != "null" }
                if (url == null) activity.mostrarAviso(activity.getString(R.string.msg_audio_falhou))
                else activity.tocarAudio(url)
            }
        }

        /** Rola a lista até a última mensagem. */
        @JvmStatic
        fun scrollToEnd(activity: ConversaRespActivity) {
            activity.rolagem.fullScroll(View.FOCUS_DOWN)
        }

        /** Ação vazia: o clique do botão de gravar (que funciona pelo toque) não faz nada. */
        @JvmStatic
        fun emptyAction(): Any = Unit
    }
}
