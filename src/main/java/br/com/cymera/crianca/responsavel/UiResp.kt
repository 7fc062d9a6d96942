/*
 * Builds the guardian-side screens in code. Small factories return padded columns and rows,
 * rounded cards, texts, labels, buttons and input fields coloured from ChatTheme, with every size
 * given in dp and converted through dp. tela wraps a finished content view in a scrolling or fixed
 * root with a gradient background, then hands that root to insets, which pads it clear of the
 * system bars and sets the status-bar icon tone. The arredondado helper draws the background for
 * cards, labels, buttons and fields, so their corners and borders stay consistent. abrirMapa,
 * ligar and abrirLink all go through abrir, and each turns a failure into a return value or a log
 * line instead of throwing.
 */
package br.com.cymera.crianca.responsavel

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.listeners.ChatTheme
import br.com.cymera.crianca.R

/**
 * As peças de tela do lado responsável, montadas em código: colunas, cartões, textos, botões e
 * campos com as cores do [ChatTheme], e as ações de mapa, ligação e link.
 */
object UiResp {

    private const val TAG = "GkUiResp"

    /** Vermelho do SOS (o mesmo da faixa e da notificação). */
    private const val VERMELHO_SOS = 0xFFD93A3A.toInt()

    /**
     * Every size in this object passes through this one conversion, so changing the scaling here
     * changes padding, radii, borders and heights together.
     */
    fun dp(ctx: Context, valor: Float): Int = ChatTheme.dpToPx(ctx, valor)

    /** Fundo dos cartões e botões neutros: branco de dia, azul-noite à noite. */
    private fun corCartao(ctx: Context): Int = if (ChatTheme.isNightMode(ctx)) 0xFF1C1F2B.toInt() else Color.WHITE

    /**
     * Shared rounded-rectangle background with the radius in dp. The border is optional and is
     * always 1.5 dp wide when given. faixa passes null to get a borderless fill, while cards,
     * neutral buttons and fields pass a border colour.
     */
    private fun arredondado(ctx: Context, fundo: Int, borda: Int?, raio: Float): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(ctx, raio).toFloat()
            setColor(fundo)
            if (borda != null) setStroke(dp(ctx, 1.5f), borda)
        }

    /** Coluna vertical com o mesmo respiro em volta. */
    fun coluna(ctx: Context, pad: Float): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        // The same dp value is converted once and applied to all four sides.
        val p = dp(ctx, pad)
        setPadding(p, p, p, p)
    }

    /** Linha horizontal centrada na vertical. */
    fun linha(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /** Cartão: coluna com fundo arredondado e borda fina. */
    fun cartao(
        ctx: Context,
        fundo: Int = corCartao(ctx),
        borda: Int = ChatTheme.getCardColor(ctx),
    ): LinearLayout = coluna(ctx, 14f).apply { background = arredondado(ctx, fundo, borda, 16f) }

    /** Parâmetros de largura total com margem em cima e embaixo (em dp). */
    fun lp(ctx: Context, topo: Float = 0f, baixo: Float = 0f): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            // Both margins are in dp and default to zero, so lp(ctx) alone gives a plain
            // full-width, wrap-height entry.
            topMargin = dp(ctx, topo)
            bottomMargin = dp(ctx, baixo)
        }

    /**
     * A tela inteira: o conteúdo sobre o fundo do app, dentro de uma rolagem (ou não), afastado das
     * barras do sistema.
     */
    fun tela(activity: Activity, conteudo: View, rolavel: Boolean = true): View {
        // With rolavel, the content keeps wrap height inside a ScrollView whose fillViewport
        // stretches it to at least the screen height. Without it, the content is forced to exactly
        // fill a FrameLayout, so anything taller does not scroll.
        val raiz = if (rolavel) {
            ScrollView(activity).apply {
                isFillViewport = true
                addView(conteudo, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
            }
        } else {
            FrameLayout(activity).apply {
                addView(conteudo, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            }
        }
        // The root gets a top-to-bottom gradient, from the theme's input background colour to its
        // own-bubble colour, drawn behind the content.
        raiz.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(ChatTheme.getInputBackgroundColor(activity), ChatTheme.getOwnBubbleColor(activity)),
        )
        // Dark status-bar icons in day mode and light ones in night mode, so the icons follow the
        // theme of the background.
        insets(activity, raiz, !ChatTheme.isNightMode(activity))
        return raiz
    }

    /**
     * Afasta a view das barras do sistema (somando as margens delas ao padding que ela já tem) e
     * deixa os ícones da barra de status escuros ([iconesEscuros]) ou claros.
     */
    fun insets(activity: Activity, view: View, iconesEscuros: Boolean) {
        // The padding is captured once, before the listener exists, so each inset dispatch adds
        // the bar sizes to the original padding rather than to what the previous dispatch set. For
        // example, a 16 px top padding and a 24 px status bar give 40 px on every dispatch, not 40
        // and then 64.
        val esq = view.paddingLeft
        val topo = view.paddingTop
        val dir = view.paddingRight
        val baixo = view.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, ins ->
            val barras = ins.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(esq + barras.left, topo + barras.top, dir + barras.right, baixo + barras.bottom)
            // The insets are returned unconsumed, so children are still offered them.
            ins
        }
        // Any failure while setting the icon tone is dropped; the padding listener has already
        // been installed above and stays in place.
        runCatching {
            WindowInsetsControllerCompat(activity.window, activity.window.decorView).isAppearanceLightStatusBars = iconesEscuros
        }
    }

    /**
     * Sizes are in sp, because textSize takes sp. Bold is applied on top of the current typeface,
     * so its family is kept.
     */
    fun titulo(ctx: Context, texto: String, tamanho: Float, cor: Int = ChatTheme.getTextPrimaryColor(ctx)): TextView =
        TextView(ctx).apply {
            text = texto
            textSize = tamanho
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(cor)
        }

    fun texto(ctx: Context, texto: String, tamanho: Float, cor: Int = ChatTheme.getTextPrimaryColor(ctx)): TextView =
        TextView(ctx).apply {
            text = texto
            textSize = tamanho
            setTextColor(cor)
        }

    /** Etiqueta: texto branco em negrito sobre uma faixa arredondada da cor dada. */
    fun faixa(ctx: Context, texto: String, cor: Int): TextView = TextView(ctx).apply {
        text = texto
        textSize = 15f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(Color.WHITE)
        background = arredondado(ctx, cor, null, 10f)
        setPadding(dp(ctx, 10f), dp(ctx, 5f), dp(ctx, 10f), dp(ctx, 5f))
    }

    /**
     * Shared by botaoSos, botaoVerde and botaoNeutro. The text colour defaults to white and the
     * minimum height to 56 dp, and a border is drawn only when borda is given.
     */
    fun botao(
        ctx: Context,
        texto: String,
        fundo: Int,
        frente: Int = Color.WHITE,
        altura: Float = 56f,
        borda: Int? = null,
        aoClicar: () -> Unit,
    ): Button = Button(ctx).apply {
        text = texto
        textSize = 17f
        isAllCaps = false
        // Removing the state list animator drops the platform's pressed elevation and shadow, so
        // only the flat rounded background shows. Text is kept as written rather than forced to
        // capitals.
        stateListAnimator = null
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(frente)
        minHeight = dp(ctx, altura)
        background = arredondado(ctx, fundo, borda, 18f)
        setOnClickListener { aoClicar() }
    }

    /**
     * Only the SOS button gets the fixed SOS red and the taller 60 dp minimum height.
     */
    fun botaoSos(ctx: Context, texto: String, aoClicar: () -> Unit): Button =
        botao(ctx, texto, VERMELHO_SOS, altura = 60f, aoClicar = aoClicar)

    fun botaoVerde(ctx: Context, texto: String, aoClicar: () -> Unit): Button =
        botao(ctx, texto, ChatTheme.getAccentColor(ctx), aoClicar = aoClicar)

    /**
     * Uses the card fill and card border with primary-colour text, so the button reads like a card
     * instead of a coloured fill.
     */
    fun botaoNeutro(ctx: Context, texto: String, aoClicar: () -> Unit): Button =
        botao(ctx, texto, corCartao(ctx), ChatTheme.getTextPrimaryColor(ctx), borda = ChatTheme.getCardColor(ctx), aoClicar = aoClicar)

    /**
     * tipo is an InputType bit set passed straight to the field. Text, hint and border colours all
     * come from ChatTheme, so the field follows the night mode.
     */
    fun campo(ctx: Context, dica: String, tipo: Int): EditText = EditText(ctx).apply {
        hint = dica
        inputType = tipo
        textSize = 17f
        setTextColor(ChatTheme.getTextPrimaryColor(ctx))
        setHintTextColor(ChatTheme.getHintTextColor(ctx))
        background = arredondado(ctx, ChatTheme.getInputBackgroundColor(ctx), ChatTheme.getCardColor(ctx), 14f)
        setPadding(dp(ctx, 14f), dp(ctx, 12f), dp(ctx, 14f), dp(ctx, 12f))
        minHeight = dp(ctx, 52f)
    }

    /** O brasão do app, quadrado, com o lado dado em dp. */
    fun brasao(ctx: Context, tamanho: Float): View = ImageView(ctx).apply {
        // Width and height are set to the same dp size, and FIT_CENTER keeps the image's
        // proportions inside that square. The app name serves as the screen-reader description.
        // The layout params assume a LinearLayout parent.
        val lado = dp(ctx, tamanho)
        setImageResource(R.drawable.gk_brasao)
        scaleType = ImageView.ScaleType.FIT_CENTER
        contentDescription = ctx.getString(R.string.app_name)
        layoutParams = LinearLayout.LayoutParams(lado, lado)
    }

    /** Bolinha de status (10 dp) com um respiro à direita. */
    fun bolinha(ctx: Context, cor: Int): View = View(ctx).apply {
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(cor) }
        // A fixed 10 dp circle with an 8 dp end margin. Like brasao, it carries LinearLayout
        // params, so it belongs inside a linha or coluna.
        layoutParams = LinearLayout.LayoutParams(dp(ctx, 10f), dp(ctx, 10f)).apply { marginEnd = dp(ctx, 8f) }
    }

    private fun abrir(ctx: Context, intent: Intent) {
        // Fora de uma Activity (serviço, contexto de aplicação) a tela nova precisa de tarefa própria.
        if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }

    /** Abre a posição num app de mapas. false quando nenhum app atende o geo:. */
    fun abrirMapa(ctx: Context, lat: Double, lng: Double, rotulo: String): Boolean {
        // The coordinates go both in the geo path and in the q= query, with the label URI-encoded
        // inside parentheses so spaces or symbols in it cannot break the query. For example, lat
        // -23.5, lng -46.6 and label Casa give geo:-23.5,-46.6?q=-23.5,-46.6(Casa).
        val uri = Uri.parse("geo:$lat,$lng?q=$lat,$lng(${Uri.encode(rotulo)})")
        return try {
            abrir(ctx, Intent(Intent.ACTION_VIEW, uri))
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    /** Liga direto (com a permissão CALL_PHONE) ou abre o discador com o número. false se falhar. */
    fun ligar(ctx: Context, telefone: String, temPermissao: Boolean): Boolean {
        // The number is trimmed and then encoded by fromParts as the scheme-specific part, so
        // characters such as # are escaped instead of ending the URI.
        val uri = Uri.fromParts("tel", telefone.trim(), null)
        return runCatching {
            // ACTION_CALL places the call straight away and needs CALL_PHONE; without it, the
            // dialer only opens with the number filled in. Any throwable becomes false, plus a
            // warning in the log.
            abrir(ctx, Intent(if (temPermissao) Intent.ACTION_CALL else Intent.ACTION_DIAL, uri))
        }.onFailure { Log.w(TAG, "nao consegui ligar: ${it.message}") }.isSuccess
    }

    fun abrirLink(ctx: Context, url: String) {
        // Unlike abrirMapa and ligar, nothing is returned: a malformed or unhandled link is only
        // logged.
        runCatching { abrir(ctx, Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { Log.w(TAG, "nao consegui abrir $url: ${it.message}") }
    }
}
