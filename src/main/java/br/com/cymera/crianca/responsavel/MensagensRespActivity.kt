/*
 * Shows the guardian's list of conversations from a cached JSON copy and refreshes that copy from
 * the server each time the screen resumes. onCreate closes the screen when the store reports no
 * login. Otherwise it builds the layout once and renders the cached copy right away. atualizar
 * then fetches in a coroutine, saves the raw JSON and the unread total in RespStore, and calls
 * render again. render rebuilds every card from store.conversasJson, adds a start card for each
 * child that has no conversation yet, and shows an empty-state text when nothing was added.
 */
package br.com.cymera.crianca.responsavel

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import br.com.cymera.crianca.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MensagensRespActivity : AppCompatActivity ( ) {

    /**
     * Created first in onCreate, before the login check, because that check reads from it.
     */
    private lateinit var store: RespStore

    /**
     * Created in montar; render and atualizar both write into it, so they depend on
     * setContentView(montar()) having run.
     */
    private lateinit var lista: LinearLayout

    private lateinit var status: TextView

    /**
     * True while a fetch is in flight, so a second resume cannot start an overlapping request.
     */
    private var buscando = false

    override fun onCreate ( savedInstanceState: Bundle ? ) {
        super.onCreate ( savedInstanceState )
        store = RespStore ( this )
        // Without a login there is nothing to list, so the screen closes before any view is built.
        if (! store.logado ) {
            finish ( )
            return
        }
        setContentView ( montar ( ) )
        // Shows the cached conversations at once instead of waiting for the network.
        render ( )
    }

    override fun onResume ( ) {
        super.onResume ( )
        atualizar ( )
    }

    private fun montar ( ) : View {
        val c = UiResp . coluna ( this , 14f )
        c . addView ( UiResp . titulo ( this , getString ( R.string.resp_conv_titulo ) , 22f ) , UiResp . lp ( this ) )
        // Lighter text colour when the night theme is active
        status = UiResp . texto ( this , "" , 14f , if ( ( resources . configuration . uiMode and Configuration.UI_MODE_NIGHT_MASK ) == Configuration.UI_MODE_NIGHT_YES ) 0xFF8A98AA . toInt ( ) else 0xFF64748B . toInt ( ) )
        c . addView ( status , UiResp . lp ( this , 4f ) )
        lista = LinearLayout ( this ) . apply { orientation = LinearLayout.VERTICAL }
        c . addView ( lista , UiResp . lp ( this , 8f ) )
        c . addView ( UiResp . botaoNeutro ( this , getString ( R.string.resp_voltar ) ) { finish ( ) } , UiResp . lp ( this , 16f ) )
        return UiResp . tela ( this , c )
    }

    private fun atualizar ( ) {
        // Ignores the call while a previous request has not yet returned.
        if ( buscando ) return
        // When offline, the message is shown and the cached list is drawn again, so the screen
        // still shows the last known data.
        if (! Rede . temInternet ( this ) ) {
            status . text = getString ( R.string.resp_conv_sem_internet )
            render ( )
            return
        }
        buscando = true
        lifecycleScope . launch {
            // The request runs on the IO dispatcher with an empty JSON body, and the coroutine
            // resumes on the main thread.
            val rr = withContext ( Dispatchers . IO ) { RespApi . chamar ( this@MensagensRespActivity , "recados/conversas" , JSONObject ( ) ) }
            // Cleared before the result is handled, so the next resume can fetch again whether the
            // call succeeded or failed.
            buscando = false
            val j = rr . json
            if ( rr . ok && j != null ) {
                store . conversasJson = j . toString ( )
                // Keeps the previous unread count when the response has no "nao_lidas_total"
                // field.
                store . naoLidasVistas = j . optInt ( "nao_lidas_total" , store . naoLidasVistas )
                status . text = ""
            } else {
                // The error text has the reason from rr.motivo() filled into it; the cached list
                // stays unchanged.
                status . text = getString ( R.string.resp_painel_erro , rr . motivo ( ) )
            }
            render ( )
        }
    }

    private fun render ( ) {
        lista . removeAllViews ( )
        val conversas = ArrayList < JSONObject > ( )
        // A missing cache parses as "{}" and yields no array. Malformed JSON is swallowed by
        // runCatching, so the list is simply left empty instead of crashing.
        runCatching {
            val arr = JSONObject ( store . conversasJson ?: "{}" ) . optJSONArray ( "conversas" )
            var i = 0
            while ( arr != null && i < arr . length ( ) ) {
                arr . optJSONObject ( i ) ?. let { conversas . add ( it ) }
                i ++
            }
        }

        // Holds the refs of children that already have a conversation, so the second loop does not
        // add a duplicate start card for them.
        val comCriancas = HashSet < String > ( )

        conversas . forEach { c ->

            val outro = c . optJSONObject ( "outro" )
            val tipo = outro ?. optString ( "tipo" , "" ) ?: ""
            val ref = outro ?. optString ( "ref" , "" ) ?: ""
            if ( tipo == "crianca" && ! ref . isBlank ( ) ) comCriancas . add ( ref )
            // Title precedence: "titulo" if not blank, then "nome", then the literal "Conversa".
            val titulo = c . optString ( "titulo" , "" ) . let { if ( it . isBlank ( ) ) c . optString ( "nome" , "Conversa" ) else it }
            val naoLidas = c . optInt ( "nao_lidas" , 0 )
            val prevRaw = c . optString ( "ultima_previa" , "" )
            // The text "null" is treated as no preview, because optString can return it for a JSON
            // null value.
            val previa = if ( prevRaw . isBlank ( ) || prevRaw == "null" ) null else prevRaw
            // An absent or unparseable "ultima_em" ends up as "--:--", which hides the time line
            // further down.
            val quando = Horario . curto ( Horario . ms ( c . optString ( "ultima_em" , "" ) ) )

            lista . addView (
                UiResp . cartao ( this ) . apply {
                    isClickable = true
                    // The child ref is passed only for child conversations, and a blank tipo is
                    // sent as "grupo".
                    setOnClickListener { startActivity ( ConversaRespActivity . intent ( this@MensagensRespActivity , c . optString ( "id" , "" ) , if ( tipo == "crianca" ) ref else null , titulo , tipo . ifBlank { "grupo" } ) ) }
                    addView ( UiResp . linha ( this@MensagensRespActivity ) . apply {
                        addView ( UiResp . titulo ( this@MensagensRespActivity , titulo , 18f ) , LinearLayout.LayoutParams ( 0 , WRAP_CONTENT , 1f ) )
                        // The unread badge appears only for counts above zero; its colour depends
                        // on the night mode.
                        if ( naoLidas > 0 ) addView ( UiResp . faixa ( this@MensagensRespActivity , getString ( R.string.resp_conv_nao_lidas , naoLidas ) , if ( ( this@MensagensRespActivity . resources . configuration . uiMode and Configuration.UI_MODE_NIGHT_MASK ) == Configuration.UI_MODE_NIGHT_YES ) 0xFF1FC163 . toInt ( ) else 0xFF00843A . toInt ( ) ) . apply { textSize = 13f } )
                    } , UiResp . lp ( this@MensagensRespActivity ) )
                    previa ?. let { addView ( UiResp . texto ( this@MensagensRespActivity , it , 15f ) , UiResp . lp ( this@MensagensRespActivity , 4f ) ) }
                    if ( quando != "--:--" ) addView ( UiResp . texto ( this@MensagensRespActivity , quando , 13f , if ( ( this@MensagensRespActivity . resources . configuration . uiMode and Configuration.UI_MODE_NIGHT_MASK ) == Configuration.UI_MODE_NIGHT_YES ) 0xFF8A98AA . toInt ( ) else 0xFF64748B . toInt ( ) ) , UiResp . lp ( this@MensagensRespActivity , 2f ) )
                } ,
                UiResp . lp ( this , 0f , 10f ) ,
            )
        }

        // Children without an existing conversation get a card to start one
        store . filhos ( ) . forEach { f ->
            val id = RespStore . idDe ( f )
            // Children with a blank id or an existing conversation get no start card.
            if ( id . isBlank ( ) || id in comCriancas ) return@forEach
            val nome = RespStore . nomeDe ( f , getString ( R.string.resp_filho_padrao ) )
            lista . addView (
                UiResp . cartao ( this ) . apply {
                    isClickable = true
                    // No conversation id is known yet, so the conversation screen gets only the
                    // child id and name.
                    setOnClickListener { startActivity ( ConversaRespActivity . intent ( this@MensagensRespActivity , null , id , nome ) ) }
                    addView ( UiResp . titulo ( this@MensagensRespActivity , nome , 18f ) )
                    // Falls back to the full name when primeiroNome returns blank.
                    addView ( UiResp . texto ( this@MensagensRespActivity , getString ( R.string.resp_conversar , Textos . primeiroNome ( nome ) . ifBlank { nome } ) , 14f , if ( ( this@MensagensRespActivity . resources . configuration . uiMode and Configuration.UI_MODE_NIGHT_MASK ) == Configuration.UI_MODE_NIGHT_YES ) 0xFF8A98AA . toInt ( ) else 0xFF64748B . toInt ( ) ) , UiResp . lp ( this@MensagensRespActivity , 2f ) )
                } ,
                UiResp . lp ( this , 0f , 10f ) ,
            )
        }

        // The count is zero only when there are no conversations and no child start cards.
        if ( lista . childCount == 0 ) {
            lista . addView ( UiResp . texto ( this , getString ( R.string.resp_conv_vazio ) , 16f ) , UiResp . lp ( this , 4f ) )
        }
    }
}
