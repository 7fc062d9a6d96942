/*
 * Shows one list that merges the alerts of every child kept in RespStore, newest first and capped
 * at 40 cards. onCreate builds the fixed layout through montar before it calls render, because
 * render fills the lista container that montar creates. On each onResume with internet,
 * PainelActivity.atualizarCache runs on the IO dispatcher, and render then redraws the list on the
 * main thread. render rebuilds everything from the stored JSON every time, so calling it again
 * never duplicates cards.
 */
package br.com.cymera.crianca.responsavel

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import br.com.cymera.crianca.R
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import app.listeners.ChatTheme

/**
 * Histórico de alertas de todos os filhos, do mais novo ao mais antigo
 * (até 40 itens).
 */
class AlertasActivity : AppCompatActivity() {

    /**
     * Set in onCreate and read by render; being lateinit, it must be assigned before render first
     * runs.
     */
    private lateinit var store: RespStore
    private lateinit var lista: LinearLayout

    /** Alerta + de qual filho veio, pra ordenar a lista juntando todo mundo. */
    class Linha(val ms: Long, val filho: String, val a: JSONObject)

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        store = RespStore(this)
        setContentView(montar())
        render()
    }

    override fun onResume() {
        super.onResume()
        // onResume also follows onCreate, so on an online first open the list is drawn twice:
        // first from the stored data, then after the refresh. The coroutine belongs to
        // lifecycleScope and is cancelled when the activity is destroyed.
        if (Rede.temInternet(this)) lifecycleScope.launch {
            withContext(Dispatchers.IO) { PainelActivity.atualizarCache(this@AlertasActivity) }
            render()
        }
    }

    private fun montar(): View {
        val col = UiResp.coluna(this, 14f)
        col.addView(UiResp.titulo(this, getString(R.string.resp_alertas), 22f), UiResp.lp(this))
        lista = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.addView(lista, UiResp.lp(this, 8f))
        col.addView(UiResp.botaoNeutro(this, getString(R.string.resp_voltar)) { finish() },
            UiResp.lp(this, 16f))
        return UiResp.tela(this, col)
    }

    private fun render() {
        lista.removeAllViews()
        val linhas = ArrayList<Linha>()
        for (f in store.filhos()) {
            // A child with no usable name is labelled with the resp_filho_padrao text.
            val nome = RespStore.nomeDe(f, getString(R.string.resp_filho_padrao))
            // Children without an alertas array, and array entries that are not objects, are
            // skipped without an error.
            val arr = f.optJSONArray("alertas") ?: continue
            for (i in 0 until arr.length()) {
                val a = arr.optJSONObject(i) ?: continue
                val ms = Horario.ms(a.optString("criado_em", ""))
                linhas.add(Linha(ms, nome, a))
            }
        }
        // The sort is stable, so alerts with the same time keep their order: child order first,
        // then position in the array.
        linhas.sortByDescending { it.ms }
        if (linhas.isEmpty()) {
            lista.addView(UiResp.texto(this, getString(R.string.resp_alertas_vazio), 16f),
                UiResp.lp(this, 4f))
            return
        }
        // The cut comes after sorting, so only the newest are kept: with 55 alerts, the 15 oldest
        // are not shown.
        for (l in linhas.take(40)) {
            // A missing lido counts as read, so only alerts that carry lido=false get the
            // highlighted card and the stronger title colour.
            val lido = l.a.optBoolean("lido", true)
            // Alerta não lido ganha cartão destacado
            val card = if (lido) UiResp.cartao(this) else UiResp.cartao(
                this,
                if (ChatTheme.isNightMode(this)) 0xFF2A2110.toInt() else 0xFFFDF3DC.toInt(),
                ChatTheme.getSeparatorColor(this))
            // The night-mode check reads the uiMode flags and picks a title colour for the dark or
            // light theme.
            val corTitulo = if (lido) {
                if ((resources.configuration.uiMode and
                        android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                    android.content.res.Configuration.UI_MODE_NIGHT_YES) 0xFFE8EDF5.toInt()
                else 0xFF0B1220.toInt()
            } else {
                if ((resources.configuration.uiMode and
                        android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                    android.content.res.Configuration.UI_MODE_NIGHT_YES) 0xFFF5C542.toInt()
                else 0xFF7A5200.toInt()
            }
            // A blank titulo falls back to categoria, and "Alerta" is used only when categoria is
            // absent; a categoria that is present but empty gives an empty title.
            val titulo = l.a.optString("titulo", "").ifBlank { l.a.optString("categoria", "Alerta") }
            card.addView(UiResp.titulo(this, titulo, 17f, corTitulo))
            val d = l.a.optString("detalhe", "")
            // optString turns a JSON null into the text "null", so that text is filtered out along
            // with blank details.
            if (d.isNotBlank() && d != "null") {
                card.addView(UiResp.texto(this, d, 15f), UiResp.lp(this, 4f))
            }
            // The footer shows the child's name and the alert time formatted from the same ms
            // value that was used for sorting.
            card.addView(UiResp.texto(
                this, "${l.filho} · ${Horario.diaHoraMs(l.ms)}", 13f,
                if ((resources.configuration.uiMode and
                        android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                    android.content.res.Configuration.UI_MODE_NIGHT_YES) 0xFF8A98AA.toInt()
                else 0xFF64748B.toInt()
            ), UiResp.lp(this, 4f))
            lista.addView(card, UiResp.lp(this, 0f, 10f))
        }
    }
}
