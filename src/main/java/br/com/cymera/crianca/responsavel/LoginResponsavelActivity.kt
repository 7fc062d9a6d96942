/*
 * Signs a guardian in by email and password, then opens the panel screen. On creation, a stored
 * session skips the form and goes straight to the panel. Otherwise the form is built in code, and
 * both its button and the password field's Done action lead into entrar. entrar checks the fields
 * and connectivity and runs the login off the main thread. On success it sets up the notification
 * channels, starts the watch service and schedules the worker before leaving; on failure it
 * re-enables the button and shows a message.
 */
package br.com.cymera.crianca.responsavel

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.listeners.ChatTheme
import br.com.cymera.crianca.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginResponsavelActivity : AppCompatActivity() {
    private lateinit var store: RespStore

    private lateinit var email: EditText
    private lateinit var senha: EditText
    private lateinit var status: TextView
    private lateinit var botao: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The store must be created before montar runs, because the email field is prefilled from
        // it.
        store = RespStore(this)
        // Returning before setContentView leaves the view fields uninitialised, which works only
        // because this path finishes the activity at once.
        if (store.logado) { irParaPainel(); return }
        setContentView(montar())
    }

    fun entrar() {
        // A login already running (button disabled) is not started again, e.g. by the keyboard's
        // Done, which reaches here through the editor action.
        if (!botao.isEnabled) return
        val e = email.text.toString().trim()
        val s = senha.text.toString()
        if (e.isBlank() || s.isBlank()) { status.text = getString(R.string.resp_login_campos); return }
        if (!Rede.temInternet(this)) { status.text = getString(R.string.resp_login_sem_internet); return }
        // The disabled button marks a login in progress. Only the failure branch re-enables it,
        // because success finishes the activity.
        botao.isEnabled = false
        status.text = getString(R.string.resp_entrando)
        lifecycleScope.launch {
            // The login runs on the IO dispatcher, and the result comes back on lifecycleScope's
            // main dispatcher, so the view updates below happen on the UI thread.
            val r = withContext(Dispatchers.IO) { Sessao.INSTANCE.login(this@LoginResponsavelActivity, e, s) }
            if (r.ok) {
                AvisosResp.garantirCanais(this@LoginResponsavelActivity)
                VigiaResponsavelService.iniciar(this@LoginResponsavelActivity)
                VigiaResponsavelWorker.Companion.agendar(this@LoginResponsavelActivity)
                irParaPainel()
            } else {
                botao.isEnabled = true
                // A null error becomes empty so the contains checks below can run on it.
                val err = r.erro ?: ""
                // The first matching branch wins. For example, an error "Senha incorreta" contains
                // "senha" and shows the invalid-login message. An empty error falls through to the
                // generic message with "erro".
                status.text = when {
                    r.semRede -> getString(R.string.resp_login_sem_internet)
                    err.contains("inválid", ignoreCase = true) || err.contains("invalid", ignoreCase = true) || err.contains("senha", ignoreCase = true) -> getString(R.string.resp_login_invalido)
                    else -> getString(R.string.resp_login_falhou, err.ifBlank { "erro" })
                }
            }
        }
    }

    private fun irParaPainel() {
        startActivity(Intent(this, PainelActivity::class.java)); finish()
    }

    private fun montar(): View {
        val ui = UiResp
        val root = ui.coluna(this, 20f); root.gravity = Gravity.CENTER_HORIZONTAL
        root.addView(ui.brasao(this, 56f))
        root.addView(UiResp.titulo(this, getString(R.string.resp_entrar_titulo), 22f).apply { gravity = Gravity.CENTER }, UiResp.lp(this, 8f))
        root.addView(ui.texto(this, getString(R.string.resp_entrar_dica), 15f, ChatTheme.getHintTextColor(this)).apply { gravity = Gravity.CENTER }, ui.lp(this, 4f, 16f))

        val card = UiResp.cartao(this)
        email = ui.campo(this, getString(R.string.resp_email), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).also {
            // Prefills the email saved in the store, if any.
            it.isSingleLine = true; it.imeOptions = EditorInfo.IME_ACTION_NEXT; store.email?.let { salvo -> it.setText(salvo) }
        }
        card.addView(email, UiResp.lp(this))
        senha = ui.campo(this, getString(R.string.resp_senha), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD).also {
            it.isSingleLine = true; it.imeOptions = EditorInfo.IME_ACTION_DONE
            // The action id is ignored, so any editor action on this field starts a login;
            // returning true consumes the event.
            it.setOnEditorActionListener { _, _, _ -> entrar(); true }
        }
        card.addView(senha, UiResp.lp(this, 10f))
        botao = ui.botao(this, getString(R.string.resp_entrar), ChatTheme.getAccentColor(this), altura = 60f) { entrar() }
        card.addView(botao, UiResp.lp(this, 14f))
        status = ui.texto(this, "", 15f).also { it.gravity = Gravity.CENTER }
        card.addView(status, UiResp.lp(this, 8f))
        root.addView(card, UiResp.lp(this))

        root.addView(ui.botaoNeutro(this, getString(R.string.resp_esqueci)) { UiResp.abrirLink(this, "https://www.site.example/app") }, ui.lp(this, 14f))
        root.addView(ui.botaoNeutro(this, getString(R.string.resp_voltar)) { finish() }, ui.lp(this, 10f))
        return ui.tela(this, root, true)
    }

    /**
     * These let a caller holding only an activity reference trigger the same actions as the
     * screen's buttons.
     */
    companion object {
        /** The screen's actions as [LoginSupplier] calls them; each returns Unit. */
        @JvmStatic fun loginClick(a: LoginResponsavelActivity): Any = a.entrar()
        @JvmStatic fun openAppLink(a: LoginResponsavelActivity): Any = UiResp.abrirLink(a, "https://www.site.example/app")
        @JvmStatic fun finishActivity(a: LoginResponsavelActivity): Any = a.finish()
    }
}
