package br.com.cymera.crianca.responsavel

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import br.com.cymera.crianca.R
import br.com.cymera.crianca.ui.PairingActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import app.listeners.ChatTheme

/**
 * Painel do responsável: logo + saudação + um cartão clicável por criança (abre
 * [FilhoActivity]) + aviso de permissões pendentes + botões «Mensagens» (verde),
 * «Alertas» (neutro) e «Sair» + rodapé. Enquanto visível, atualiza o resumo a cada
 * minuto. Ao abrir, pede as permissões que faltam (uma vez só) e inicia o
 * [VigiaResponsavelService].
 */
class PainelActivity : AppCompatActivity() {

    private lateinit var store: RespStore
    private lateinit var lista: LinearLayout
    private lateinit var status: TextView
    private lateinit var botaoAlertas: Button
    /** Aviso de permissões pendentes. Começa GONE. */
    private lateinit var pendencias: LinearLayout

    /**
     * Bound to the main looper, so the tick updates views on the UI thread.
     */
    private val relogio = Handler(Looper.getMainLooper())
    private val tique = object : Runnable {
        override fun run() { atualizar(); relogio.postDelayed(this, 60_000) }
    }
    private var buscando = false

    /** Pede SMS / telefone e, no Android 13+, notificações. */
    val permsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // Ao voltar do pedido, reavalia as pendências.
        revisarPendencias()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = RespStore(this)
        // A logged-out user is sent to login before any view is built or any service started.
        if (!store.logado) {
            startActivity(Intent(this, LoginResponsavelActivity::class.java)); finish(); return
        }
        AvisosResp.garantirCanais(this)
        setContentView(montar())
        render()
        pedirPermissoes()

        // Inicia o serviço de vigia e agenda o worker.
        VigiaResponsavelService.iniciar(this)
        VigiaResponsavelWorker.Companion.agendar(this)
    }

    /**
     * The tick is removed before it is posted so repeated resumes never run two timers. Posting it
     * runs a refresh right away, then one every 60 s while the screen is visible.
     */
    override fun onResume() { super.onResume(); relogio.removeCallbacks(tique); relogio.post(tique); revisarPendencias() }
    /**
     * Stops the tick so nothing is fetched while the screen is hidden.
     */
    override fun onPause() { super.onPause(); relogio.removeCallbacks(tique) }

    private fun atualizar() {
        // Skips the tick while a fetch is running, so a slow request never overlaps the next one.
        if (buscando) return
        // Sem internet → avisa na hora (não deixa "Carregando…" para sempre) e mantém o
        // último resumo salvo aproveitável.
        if (!Rede.temInternet(this)) {
            // A painelEmMs of 0 means the panel was never loaded, which picks the "never updated"
            // message instead of a time.
            status.text = if (store.painelEmMs > 0)
                getString(R.string.resp_painel_sem_internet, Horario.curto(store.painelEmMs))
            else getString(R.string.resp_painel_sem_internet_nunca)
            // Still renders, so the last saved summary stays on screen while offline.
            render(); return
        }
        buscando = true; status.text = getString(R.string.resp_painel_carregando)
        lifecycleScope.launch {
            // The network call runs on IO. The flag and the views are touched only back on the
            // main thread.
            val res = withContext(Dispatchers.IO) { atualizarCache(this@PainelActivity) }
            buscando = false
            status.text = when (res.tipo) {
                Tipo.OK -> getString(R.string.resp_painel_atualizado, Horario.hhmmMs(System.currentTimeMillis()))
                Tipo.SESSAO -> getString(R.string.resp_painel_sessao)
                Tipo.SEM_REDE -> if (store.painelEmMs > 0)
                    getString(R.string.resp_painel_sem_internet, Horario.curto(store.painelEmMs))
                else getString(R.string.resp_painel_sem_internet_nunca)
                Tipo.ERRO -> getString(R.string.resp_painel_erro, res.motivo ?: "erro")
            }
            render()
        }
    }

    // ── Montagem da lista (cartões clicáveis) ────────────────────────────────────────
    private fun render() {
        // Clears the list first so every refresh rebuilds the cards instead of appending to them.
        lista.removeAllViews()
        val filhos = store.filhos()
        if (filhos.isEmpty()) {
            lista.addView(UiResp.texto(this, getString(R.string.resp_painel_vazio), 16f), UiResp.lp(this, 4f))
            botaoAlertas.text = getString(R.string.resp_alertas)
            return
        }
        var totalNaoLidos = 0
        for (f in filhos) {
            // A missing count adds 0. For example, children with 2 and 3 unread alerts label the
            // button with 5.
            totalNaoLidos += f.optInt("alertas_nao_lidos", 0)
            lista.addView(cartaoFilho(f), UiResp.lp(this, 0f, 10f))
        }
        botaoAlertas.text = if (totalNaoLidos > 0) getString(R.string.resp_alertas_n, totalNaoLidos)
                            else getString(R.string.resp_alertas)
    }

    private fun cartaoFilho(f: JSONObject): android.view.View {
        val id = RespStore.idDe(f)
        val nome = RespStore.nomeDe(f, getString(R.string.resp_filho_padrao))
        val cartao = UiResp.cartao(this)
        cartao.isClickable = true
        cartao.setOnClickListener { startActivity(FilhoActivity.intent(this, id, nome)) }

        if (store.sosAbertoDe(id) != null) {
            cartao.addView(UiResp.faixa(this, getString(R.string.resp_sos_aberto), 0xFFD93A3A.toInt()), UiResp.lp(this, 0f, 8f))
        }
        cartao.addView(UiResp.titulo(this, nome, 19f))

        val online = f.optBoolean("online", false)
        // Bolinha de status: verde se online, cinza se não, com tons diferentes no
        // tema claro/escuro, seguida de "Online" ou de há quanto tempo foi visto.
        val dark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        val linhaConex = UiResp.linha(this)
        val verdeMar = if (dark) 0xFF1FC163.toInt() else 0xFF00843A.toInt()    // online
        val cinza = if (dark) 0xFF8A98AA.toInt() else 0xFF64748B.toInt()       // off-line
        linhaConex.addView(UiResp.bolinha(this, if (online) verdeMar else cinza))
        val rotuloConex =
            if (online) getString(R.string.resp_online)
            else getString(R.string.resp_visto, Horario.haQuanto(this, f.optString("ultima_sync", "")))
        linhaConex.addView(UiResp.texto(this, rotuloConex, 15f))
        cartao.addView(linhaConex, UiResp.lp(this, topo = 4f))

        // Checking isNull keeps a JSON null battery from showing as 0%.
        if (f.has("bateria") && !f.isNull("bateria")) {
            val sub = if (dark) 0xFF8A98AA.toInt() else 0xFF64748B.toInt()
            cartao.addView(UiResp.texto(this, getString(R.string.resp_bateria, f.optInt("bateria", 0)), 14f, sub), UiResp.lp(this, topo = 2f))
        }

        // Última posição: a mais recente entre a do servidor e a recebida por SMS,
        // marcada com a hora da captura.
        val posServ = f.optJSONObject("localizacao")
        val tServ = Horario.ms(posServ?.optString("capturado_em", ""))
        val posSms = store.posicaoSms(id, nome)
        val tSms = posSms?.optLong("quando_ms", 0L) ?: 0L
        // The SMS position wins only when strictly newer. On a tie the server position is shown.
        if (posSms != null && tSms > tServ) {
            val sub = if (dark) 0xFF8A98AA.toInt() else 0xFF64748B.toInt()
            cartao.addView(UiResp.texto(this, getString(R.string.resp_filho_pos_sms, Horario.curto(tSms)), 14f, sub), UiResp.lp(this, topo = 2f))
        } else if (posServ != null && !posServ.isNull("lat")) {
            val sub = if (dark) 0xFF8A98AA.toInt() else 0xFF64748B.toInt()
            cartao.addView(UiResp.texto(this, getString(R.string.resp_filho_ultima_pos_sem_prec, Horario.curto(tServ)), 14f, sub), UiResp.lp(this, topo = 2f))
        }
        return cartao
    }

    // ── Montagem da tela ──────────────────────────────────────────────────────────────
    private fun montar(): android.view.View {
        val col = UiResp.coluna(this, 14f)

        // Cabeçalho: brasão + nome do app.
        val topo = UiResp.linha(this).apply { addView(UiResp.brasao(this@PainelActivity, 34f)); addView(UiResp.titulo(this@PainelActivity, getString(R.string.app_name), 18f).apply { setPadding(UiResp.dp(this@PainelActivity, 8f), 0, 0, 0) }) }
        col.addView(topo, UiResp.lp(this))

        // If the first name is blank, the e-mail is used, and an empty string if that is null too.
        val saud = getString(R.string.resp_painel_ola, Textos.primeiroNome(store.nome).ifBlank { store.email ?: "" })
        col.addView(UiResp.texto(this, saud, 15f, ChatTheme.getHintTextColor(this)), UiResp.lp(this, topo = 2f))

        status = UiResp.texto(this, getString(R.string.resp_painel_carregando), 14f, ChatTheme.getHintTextColor(this))
        col.addView(status, UiResp.lp(this, topo = 8f))

        lista = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.addView(lista, UiResp.lp(this, topo = 6f))

        // Aviso de permissões pendentes: vai DEBAIXO da lista de cartões das crianças e
        // ACIMA dos botões Mensagens/Alertas. Começa invisível e só aparece se houver
        // pendência de verdade (ver revisarPendencias).
        pendencias = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = android.view.View.GONE }
        col.addView(pendencias, UiResp.lp(this, topo = 8f))

        col.addView(UiResp.botaoVerde(this, getString(R.string.resp_mensagens)) { startActivity(Intent(this, MensagensRespActivity::class.java)) }, UiResp.lp(this, topo = 12f))
        botaoAlertas = UiResp.botaoNeutro(this, getString(R.string.resp_alertas)) { startActivity(Intent(this, AlertasActivity::class.java)) }
        col.addView(botaoAlertas, UiResp.lp(this, topo = 10f))
        // «Sair da conta» vem ABAIXO de Mensagens/Alertas.
        col.addView(UiResp.botaoNeutro(this, getString(R.string.resp_sair)) { sair() }, UiResp.lp(this, topo = 10f))

        // Rodapé centralizado.
        col.addView(UiResp.texto(this, getString(R.string.home_rodape), 12f, ChatTheme.getHintTextColor(this)).apply {
            gravity = Gravity.CENTER
        }, UiResp.lp(this, topo = 16f))

        return UiResp.tela(this, col)
    }

    // ── Permissões ────────────────────────────────────────────────────────────────────
    /** Pede as permissões perigosas que ainda faltam (uma vez só). SMS/telefone vão
     *  juntas; POST_NOTIFICATIONS (Android 13+) também. */
    private fun pedirPermissoes() {
        // The flag is saved before the dialog is shown, so the request happens at most once even
        // if it is dismissed. Later grants go through the pending-items buttons.
        if (store.pediuPermissoes) return
        store.pediuPermissoes = true
        val pedir = mutableListOf(
            Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS,
            Manifest.permission.CALL_PHONE
        )
        if (android.os.Build.VERSION.SDK_INT >= 33) pedir.add(Manifest.permission.POST_NOTIFICATIONS)
        val faltam = pedir.filter { !temPermissao(it) }
        // A launch failure is ignored so it cannot crash the screen on first open.
        if (faltam.isNotEmpty()) runCatching { permsLauncher.launch(faltam.toTypedArray()) }
    }

    private fun temPermissao(p: String): Boolean =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    fun sair() {
        // Encerra o vigia (serviço + agendamentos) e a sirene antes de sair da conta.
        VigiaResponsavelService.parar(this); VigiaResponsavelWorker.Companion.cancelar(this); SireneResp.parar(this)
        store.sair()
        // NEW_TASK with CLEAR_TASK drops the back stack, so Back cannot return to this panel after
        // logout.
        startActivity(Intent(this, PairingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    // ── Aviso de ação manual: permissões e ajustes pendentes ──────────────────────────
    /** Lista, COMO BOTÕES, o que está pendente; some sozinho quando tudo estiver OK.
     *  Cada botão pede a permissão ou abre a tela do sistema correspondente. */
    fun revisarPendencias() {
        // When onCreate sends the user to login and returns early, this view is never built.
        // onResume and the permission callback must not touch it then.
        if (!::pendencias.isInitialized) return
        pendencias.removeAllViews()
        val botoes = ArrayList<android.widget.Button>()

        // 1) Notificações do app (permissão POST_NOTIFICATIONS no Android 13+).
        if (android.os.Build.VERSION.SDK_INT >= 33 && !temPermissao(Manifest.permission.POST_NOTIFICATIONS)) botoes.add(
            UiResp.botaoNeutro(this, getString(R.string.resp_pend_notif)) {
                runCatching { permsLauncher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS)) }
            })

        // 2) Receber SMS.
        if (!temPermissao(Manifest.permission.RECEIVE_SMS)) botoes.add(
            UiResp.botaoNeutro(this, getString(R.string.resp_pend_sms)) {
                // The button shows when RECEIVE_SMS is missing, but it asks for SEND_SMS too, so
                // both are granted together.
                runCatching { permsLauncher.launch(arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS)) }
            })

        // 3) Desenhar por cima de outros apps.
        val pode = runCatching { Settings.canDrawOverlays(this) }.getOrDefault(true)
        if (!pode) botoes.add(
            UiResp.botaoNeutro(this, getString(R.string.resp_pend_sobrepor)) {
                abrirSeguro(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            })

        // 4) Isenção da otimização de bateria.
        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
        // A missing PowerManager or a failing check counts as exempt, so the battery button only
        // appears on a clear "not exempt".
        val isento = runCatching { pm?.isIgnoringBatteryOptimizations(packageName) ?: true }.getOrDefault(true)
        if (!isento) botoes.add(
            UiResp.botaoNeutro(this, getString(R.string.resp_pend_bateria)) {
                abrirSeguro(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
            })

        // The old views were already removed above, so hiding the container leaves no stale
        // buttons.
        if (botoes.isEmpty()) { pendencias.visibility = android.view.View.GONE; return }

        val cartao = UiResp.cartao(
            this,
            if (ChatTheme.isNightMode(this)) 0xFF2A2110.toInt() else 0xFFFDF3DC.toInt(),
            ChatTheme.getSeparatorColor(this)
        )
        cartao.addView(
            UiResp.titulo(
                this,
                getString(R.string.resp_pend_titulo),
                16f,
                if (ChatTheme.isNightMode(this)) 0xFFF5C542.toInt() else 0xFF7A5200.toInt()
            )
        )
        cartao.addView(
            UiResp.texto(
                this,
                getString(R.string.resp_pend_corpo),
                14f,
                if (ChatTheme.isNightMode(this)) 0xFFF5C542.toInt() else 0xFF7A5200.toInt()
            ),
            UiResp.lp(this, topo = 2f)
        )
        for (b in botoes) cartao.addView(b, UiResp.lp(this, topo = 8f))
        pendencias.addView(cartao, UiResp.lp(this))
        pendencias.visibility = android.view.View.VISIBLE
    }

    /** Abre a tela pedida sem derrubar o app; se não der para abrir, avisa com um Toast. */
    fun abrirSeguro(intent: Intent) {
        runCatching { startActivity(intent) }.onFailure {
            Toast.makeText(this, getString(R.string.resp_ligar_falhou), Toast.LENGTH_SHORT).show()
        }
    }

    // ═════════════════════════════════════════════════════════════════════════════════
    // Atualização do cache do painel.
    // ═════════════════════════════════════════════════════════════════════════════════
    class Resultado(val tipo: Tipo, val motivo: String? = null)
    enum class Tipo { OK, SEM_REDE, SESSAO, ERRO }

    companion object {
        /** Atualiza o cache do dashboard e da lista de SOS. Faz chamadas de rede. */
        fun atualizarCache(ctx: Context): Resultado {
            // Uses only the application context, so the work holds no reference to the activity.
            val app = ctx.applicationContext
            val store = RespStore(app)
            val r = RespApi.chamar(app, "dashboard", JSONObject())
            // Offline is checked before an expired session, so no network gives SEM_REDE even if
            // the session is also stale.
            if (r.semRede) return Resultado(Tipo.SEM_REDE)
            if (r.sessaoExpirada) return Resultado(Tipo.SESSAO)
            val j = r.json
            // The cache is overwritten only on a successful reply that has "criancas". Otherwise
            // the previous summary and its time are kept.
            return if (r.ok && j != null && j.has("criancas")) {
                store.painelJson = j.toString()
                // This time feeds the "last updated" text shown when offline.
                store.painelEmMs = System.currentTimeMillis()
                /* A lista de SOS vem de uma chamada própria; cacheia para o cartão
                   mostrar o estado "aberto". */
                val rs = RespApi.chamar(app, "sos/lista", JSONObject())
                // Accepts the SOS list as a bare list or under "sos" or "lista".
                val arr = rs.lista
                    ?: rs.json?.optJSONArray("sos") ?: rs.json?.optJSONArray("lista")
                // A failed SOS call leaves the old SOS cache and does not change the OK result.
                if (rs.ok && arr != null) store.setSosJson(arr.toString())
                Resultado(Tipo.OK)
            } else Resultado(Tipo.ERRO, r.motivo())
        }
    }

}
