/*
 * Shows an SOS alarm over the lock screen with the siren playing from onCreate until onDestroy.
 * onCreate must create the store before ler runs, because ler falls back to the saved active SOS.
 * The resulting dados feeds both the layout built by montar and the button actions. ligar, mapa
 * and assumir report results only through the status text that montar creates, so they rely on the
 * layout already being set. assumir always silences the siren first, while ligar silences it only
 * once it has a number to call.
 */
package br.com.cymera.crianca.responsavel

import android.Manifest
import android.app.KeyguardManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import br.com.cymera.crianca.R
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Alarme de SOS do filho — tela mostrada por cima da tela travada do celular do responsável, com a
 * sirene tocando enquanto estiver aberta.
 *
 * Extras: "dados" (JSON com nome, hora/em_ms, lat, lng, telefone, sos_id, crianca_id, origem). Sem
 * extras ⇒ reconstrói do SOS ativo salvo no [RespStore].
 */
class AlarmeSosActivity : AppCompatActivity() {
    /**
     * Assigned first in onCreate because ler and the action fallbacks read the saved SOS and child
     * data through it.
     */
    private lateinit var store: RespStore
    /**
     * Starts empty so that opt lookups return their defaults until ler replaces it; an empty
     * object still yields a usable screen.
     */
    private var dados = JSONObject()
    /**
     * Assigned only inside montar; any action that writes to it before setContentView(montar())
     * would fail on the uninitialized property.
     */
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = RespStore(this)
        acordarTela()
        dados = ler()
        // Started before the layout is built; onDestroy stops it, so every exit path silences it.
        SireneResp.tocar(this)
        setContentView(montar())
    }

    override fun onDestroy() {
        SireneResp.parar(this)        // garante parar o som em qualquer fechamento
        super.onDestroy()
    }

    /** Acima da tela travada e acorda a tela (API 27+ pelos métodos da Activity; antes, pelas flags da janela). */
    private fun acordarTela() {
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Added in both branches, so the screen stays on for as long as the alarm window is
        // visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Anything thrown by the dismiss request is ignored, so the alarm still shows even if the
        // keyguard stays up.
        runCatching {
            (getSystemService(KEYGUARD_SERVICE) as? KeyguardManager)?.requestDismissKeyguard(this, null)
        }
    }

    /**
     * The return inside each let leaves ler at once. Malformed JSON throws inside runCatching and
     * moves on to the next source. For example, an extra of "{x" falls through to the saved SOS,
     * and if there is none, to an empty object.
     */
    private fun ler(): JSONObject {
        runCatching {
            intent?.getStringExtra("dados")?.let { return JSONObject(it) }
        }
        runCatching { // sem extras ⇒ reconstrói do sos_ativo salvo
            store.getSosAtivoJson()?.let { return JSONObject(it) }
        }
        return JSONObject()
    }

    /**
     * Stops the sound and clears the SOS notice but leaves this screen open.
     */
    fun silenciar() {
        SireneResp.parar(this)
        AvisosResp.limparSos(this)
    }

    /**
     * A key that holds JSON null counts as having no location, just like a missing key.
     */
    private fun temLocal() = dados.has("lat") && !dados.isNull("lat") && dados.has("lng") && !dados.isNull("lng")

    /**
     * The number comes from dados, then from the store by crianca_id. With neither, only the
     * message changes and the siren keeps playing.
     */
    fun ligar() {
        var telefone = dados.optString("telefone", "")
        if (telefone.isBlank()) {
            val crianca = dados.optString("crianca_id", "")
            telefone = store.telefoneDe(crianca) ?: ""
        }
        if (telefone.isBlank()) { status.text = getString(R.string.resp_sem_numero); return }
        silenciar()
        // A value of 0 is PackageManager.PERMISSION_GRANTED; the result tells UiResp.ligar whether
        // it may call directly.
        val comCall = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == 0
        status.text = if (UiResp.ligar(this, telefone, comCall)) getString(R.string.resp_ligando)
        else getString(R.string.resp_ligar_falhou)
    }

    /**
     * The coordinates are looked up in order: the SOS data, then the SMS position saved for the
     * child and name, then the child's last stored location.
     */
    fun mapa() {
        var lat = if (temLocal()) dados.optDouble("lat") else null
        var lng = if (temLocal()) dados.optDouble("lng") else null
        // Only lat is checked, because every source sets lat and lng together.
        if (lat == null) {
            val crianca = dados.optString("crianca_id", "")
            val nome = dados.optString("nome", "")
            val pos = store.posicaoSms(crianca, nome)
            if (pos != null) { lat = pos.optDouble("lat"); lng = pos.optDouble("lng") }
        }
        if (lat == null) {
            val c = dados.optString("crianca_id", "")
            val loc = store.filho(c)?.optJSONObject("localizacao")
            if (loc != null && !loc.isNull("lat")) { lat = loc.optDouble("lat"); lng = loc.optDouble("lng") }
        }
        if (lat != null && lng != null) {
            val ln = lng
            if (!UiResp.abrirMapa(this, lat, ln, dados.optString("nome", ""))) {
                status.text = getString(R.string.resp_mapa_sem_app)
            }
        } else status.text = getString(R.string.resp_sem_mapa)
    }

    /**
     * A missing or zero sos_id gives 0, so the alarm is only acknowledged on this device and no
     * request is sent.
     */
    fun assumir() {
        silenciar()
        val sosId = dados.optLong("sos_id", 0)
        if (sosId <= 0) { status.text = getString(R.string.resp_alarme_assumido_local); return }
        if (!Rede.temInternet(this)) { status.text = getString(R.string.resp_assumir_sem_internet); return }
        status.text = getString(R.string.resp_painel_carregando)
        // The call runs on the IO dispatcher, and status is updated back on the main thread. The
        // coroutine is cancelled if the activity is destroyed first.
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) {
                RespApi.chamar(this@AlarmeSosActivity, "sos/aceitar", JSONObject().put("sos", sosId))
            }
            status.text = when {
                r.ok -> getString(R.string.resp_assumir_ok)
                r.semRede -> getString(R.string.resp_assumir_sem_internet)
                else -> getString(R.string.resp_assumir_falhou, r.motivo())
            }
        }
    }

    private fun montar(): View {
        val corpo = UiResp.coluna(this, 18f)
        corpo.gravity = Gravity.CENTER_HORIZONTAL

        corpo.addView(UiResp.titulo(this, getString(R.string.resp_alarme_titulo), 40f, Color.WHITE).apply {
            gravity = Gravity.CENTER
        }, UiResp.lp(this))

        // A blank or missing name falls back to the default child label.
        val nome = dados.optString("nome", "").let { if (it.isBlank()) getString(R.string.resp_filho_padrao) else it }
        corpo.addView(UiResp.titulo(this, getString(R.string.resp_alarme_corpo, nome), 22f, Color.WHITE).apply {
            gravity = Gravity.CENTER
        }, UiResp.lp(this, 6f))

        // The explicit hora string wins. Without it, em_ms is formatted, and a missing em_ms gives
        // 0 to Horario.hhmmMs.
        val h = dados.optString("hora", "").ifBlank { Horario.hhmmMs(dados.optLong("em_ms", 0)) }
        corpo.addView(UiResp.texto(this, getString(R.string.resp_alarme_hora, h), 17f, Color.WHITE).apply {
            gravity = Gravity.CENTER
        }, UiResp.lp(this, 4f))

        if (dados.optString("origem") == "sms") {
            corpo.addView(UiResp.texto(this, getString(R.string.resp_alarme_origem_sms), 15f, 0xFFFFD6D6.toInt()).apply {
                gravity = Gravity.CENTER
            }, UiResp.lp(this, 6f))
        }

        // Locale.US keeps a dot as the decimal mark, so lat -23.550520 and lng -46.633308 show as
        // "-23.55052, -46.63331".
        val local = if (temLocal()) String.format(Locale.US, "%.5f, %.5f", dados.optDouble("lat"), dados.optDouble("lng"))
        else getString(R.string.resp_alarme_sem_local)
        corpo.addView(UiResp.texto(this, local, 15f, 0xFFFFD6D6.toInt()).apply {
            gravity = Gravity.CENTER
        }, UiResp.lp(this, 4f))

        // Starts empty and shows only action results.
        status = UiResp.texto(this, "", 15f, Color.WHITE).apply { gravity = Gravity.CENTER }
        corpo.addView(status, UiResp.lp(this, 8f, 4f))

        corpo.addView(UiResp.botao(this, getString(R.string.resp_alarme_assumir), Color.WHITE, 0xFFA81E1E.toInt(), 64f) { assumir() }, UiResp.lp(this, 10f))
        corpo.addView(UiResp.botao(this, getString(R.string.resp_alarme_ligar), 0xFFA81E1E.toInt(), altura = 60f, borda = Color.WHITE) { ligar() }, UiResp.lp(this, 10f))
        corpo.addView(UiResp.botao(this, getString(R.string.resp_alarme_mapa), 0xFFA81E1E.toInt(), altura = 60f, borda = Color.WHITE) { mapa() }, UiResp.lp(this, 10f))
        corpo.addView(UiResp.botao(this, getString(R.string.resp_alarme_silenciar), 0xFF7C1414.toInt(), altura = 56f, borda = 0x66FFFFFF) { silenciar() }, UiResp.lp(this, 10f))

        // fillViewport stretches short content to the full height, while taller content scrolls.
        return ScrollView(this).apply {
            isFillViewport = true
            background = ColorDrawable(0xFF7C1414.toInt())
            addView(corpo, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
            UiResp.insets(this@AlarmeSosActivity, this, false)
        }
    }

    companion object {
        /** The screen's actions as [AlarmeSosSupplier] calls them; each returns Unit. */
        @JvmStatic fun assumirAcao(a: AlarmeSosActivity): Any = a.assumir()
        @JvmStatic fun ligarAcao(a: AlarmeSosActivity): Any = a.ligar()
        @JvmStatic fun mapaAcao(a: AlarmeSosActivity): Any = a.mapa()
        @JvmStatic fun silenciarAcao(a: AlarmeSosActivity): Any = a.silenciar()
    }
}
