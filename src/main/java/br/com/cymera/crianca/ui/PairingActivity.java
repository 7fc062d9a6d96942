/*
 * Shows the pairing screen, or sends the user elsewhere before drawing anything. onCreate first
 * checks AppPrefs for an existing pairing, then asks RespStore whether a guardian is logged in. If
 * either holds, it opens the matching activity and finishes. Otherwise it builds the whole layout
 * in code: a centered column with the crest, the titles, a card holding the code field and button,
 * a guardian link and a footer, all inside a themed ScrollView. The code field and button are kept
 * in public fields, so other objects given this activity can reach them.
 */
package br.com.cymera.crianca.ui;

import actions.ClickAction;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import br.com.cymera.crianca.R;
import br.com.cymera.crianca.responsavel.ActionClickListener;
import br.com.cymera.crianca.responsavel.PainelActivity;
import br.com.cymera.crianca.responsavel.RespStore;
import br.com.cymera.crianca.sos.DispatchFunction;

import kotlin.ResultKt;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.listeners.ScreenCallback;

import prefs.AppPrefs;

import texts.PermissionText;

import app.listeners.ChatTheme;

import kotlin.Result;

/**
 * Tela de pareamento: campo para o codigo de 6 digitos e botao PAREAR.
 *
 * Aparelho ja pareado vai direto pra HomeActivity; responsavel ja logado vai
 * direto pro PainelActivity.
 *
 * Teclado numerico aparece sozinho (inputType=number). Textos passam por
 * PermissionText e cores por ChatTheme.
 */
public final class PairingActivity extends AppCompatActivity {

    /**
     * Created at the start of onCreate, before any pairing check, so it stays null only before
     * onCreate runs.
     */
    public AppPrefs pairingHelper;

    /**
     * Holds at most six digits because of the LengthFilter below. It is assigned only when the
     * layout is built, so it stays null when onCreate redirects.
     */
    public EditText codeInput;
    public Button pairButton;

    @Override public final void onCreate(Bundle b) {
        super.onCreate(b);
        pairingHelper = new AppPrefs(this);
        // The finish and return keep the pairing layout from ever being built for a paired device.
        if (pairingHelper.isPaired()) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
            return;
        }
        // Responsavel ja logado vai pro painel; erro na leitura conta como nao logado.
        Object logado;
        try {
            // Catching Throwable also covers Errors, so any failure while reading the store falls
            // through to the pairing screen instead of crashing.
            logado = new RespStore(this).getLogado();
        } catch (Throwable e) {
            // Wrapping the exception as a Result.Failure lets the same Object hold either the
            // Boolean or the failure for the single check below.
            logado = ResultKt.createFailure(e);
        }
        // A Result.Failure counts as not logged in. Any other value must be a Boolean,
        // otherwise the cast throws.
        if ((Boolean) (logado instanceof Result.Failure ? Boolean.FALSE : logado)) {
            startActivity(new Intent(this, PainelActivity.class));
            finish();
            return;
        }

        // Runs before any PermissionText.getText call below.
        PermissionText.instance.prepare(this);

        // converte dp em pixels
        DispatchFunction dp = new DispatchFunction(3, this);
        // The converted value comes back as a Number and is truncated with intValue. The 26dp
        // value p pads the left, right and bottom, while the top uses 48dp.
        int p = ((Number) dp.invoke(26.0F)).intValue();
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(p, ((Number) dp.invoke(48.0F)).intValue(), p, p);

        // brasao
        ImageView brasao = new ImageView(this);
        brasao.setImageResource(R.drawable.gk_brasao);
        brasao.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // A square 78dp by 78dp.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(((Number) dp.invoke(78.0F)).intValue(),
                ((Number) dp.invoke(78.0F)).intValue());
        bp.gravity = Gravity.CENTER_HORIZONTAL;
        col.addView(brasao, bp);

        // titulo (nome do app)
        TextView title = new TextView(this);
        title.setText(getString(R.string.app_name));
        title.setTextSize(24);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setTextColor(ChatTheme.titleColor(this));
        title.setPadding(0, ((Number) dp.invoke(6.0F)).intValue(), 0, 0);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, used the same way for every child below.
        col.addView(title, new LinearLayout.LayoutParams(-1, -2));

        TextView sub = new TextView(this);
        sub.setText(PermissionText.getText(this, "parear_titulo", R.string.parear_titulo));
        sub.setTextSize(17);
        sub.setGravity(Gravity.CENTER);
        sub.setTextColor(ChatTheme.subtitleColor(this));
        sub.setPadding(0, ((Number) dp.invoke(4.0F)).intValue(), 0, ((Number) dp.invoke(30.0F)).intValue());
        col.addView(sub, new LinearLayout.LayoutParams(-1, -2));

        // cartao com a dica + campo de codigo + botao
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(ChatTheme.cardBackground(this, 14, 0));
        card.setPadding(((Number) dp.invoke(20.0F)).intValue(), ((Number) dp.invoke(22.0F)).intValue(),
                ((Number) dp.invoke(20.0F)).intValue(), ((Number) dp.invoke(22.0F)).intValue());

        TextView dica = new TextView(this);
        dica.setText(PermissionText.getText(this, "parear_dica", R.string.parear_dica));
        dica.setTextSize(15);
        dica.setGravity(Gravity.CENTER);
        dica.setTextColor(ChatTheme.bodyColor(this));
        card.addView(dica, new LinearLayout.LayoutParams(-1, -2));

        codeInput = new EditText(this);
        // Six zeros match the six-character limit set by the LengthFilter.
        codeInput.setHint("000000");
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);  // teclado numerico
        codeInput.setTextSize(34);
        // Spacing is in ems, so at 34sp each gap is about 0.42 times the text size.
        codeInput.setLetterSpacing(0.42f);
        codeInput.setGravity(Gravity.CENTER);
        codeInput.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        codeInput.setTextColor(ChatTheme.titleColor(this));
        codeInput.setHintTextColor(ChatTheme.mutedColor(this));
        // Typing stops at six characters, and longer pasted text is cut to its first six.
        codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        android.graphics.drawable.GradientDrawable gb = new android.graphics.drawable.GradientDrawable();
        gb.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        gb.setCornerRadius(((Number) dp.invoke(14.0F)).intValue());
        // The field fill follows the theme: a dark color in dark mode and a light gray otherwise.
        gb.setColor(ChatTheme.isDark(this) ? 0xFF0B1220 : 0xFFF1F5F9);
        // The 2dp border uses the same muted color as the hint.
        gb.setStroke(((Number) dp.invoke(2.0F)).intValue(), ChatTheme.mutedColor(this));
        codeInput.setBackground(gb);
        codeInput.setPadding(((Number) dp.invoke(10.0F)).intValue(), ((Number) dp.invoke(16.0F)).intValue(),
                ((Number) dp.invoke(10.0F)).intValue(), ((Number) dp.invoke(16.0F)).intValue());
        // The visible hint is only zeros, so screen readers get this description instead.
        codeInput.setContentDescription("Código de seis dígitos");
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1, -2);
        ip.topMargin = ((Number) dp.invoke(18.0F)).intValue();
        card.addView(codeInput, ip);

        pairButton = new Button(this);
        pairButton.setText(PermissionText.getText(this, "parear_botao", R.string.parear_botao));
        pairButton.setTextSize(19);
        // Keeps the label exactly as PermissionText returns it, without forcing uppercase.
        pairButton.setAllCaps(false);
        pairButton.setTextColor(0xFFFFFFFF);
        // Null removes the button's default press elevation animation, so the flat drawable below
        // is all that shows.
        pairButton.setStateListAnimator(null);
        pairButton.setMinHeight(((Number) dp.invoke(60.0F)).intValue());
        android.graphics.drawable.GradientDrawable bb = new android.graphics.drawable.GradientDrawable();
        bb.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        bb.setCornerRadius(((Number) dp.invoke(14.0F)).intValue());
        bb.setColor(ChatTheme.accentColor(this));
        pairButton.setBackground(bb);
        pairButton.setOnClickListener(new ClickAction(6, this));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, -2);
        pp.topMargin = ((Number) dp.invoke(14.0F)).intValue();
        card.addView(pairButton, pp);

        col.addView(card, new LinearLayout.LayoutParams(-1, -2));

        // Link para o fluxo do responsavel.
        TextView respLink = new TextView(this);
        respLink.setText(getString(R.string.resp_sou_responsavel));
        respLink.setTextSize(16);
        respLink.setGravity(Gravity.CENTER);
        // The link color is chosen by theme, with a light green for dark mode and a dark green
        // otherwise.
        respLink.setTextColor(ChatTheme.isDark(this) ? 0xFF6EE7A4 : 0xFF00612A);
        respLink.setPadding(((Number) dp.invoke(12.0F)).intValue(), ((Number) dp.invoke(16.0F)).intValue(),
                ((Number) dp.invoke(12.0F)).intValue(), ((Number) dp.invoke(12.0F)).intValue());
        // The 56dp minimum keeps the whole link row easy to tap.
        respLink.setMinHeight(((Number) dp.invoke(56.0F)).intValue());
        // A plain TextView does not take clicks or focus by default. These two calls let it react
        // to taps and receive keyboard focus.
        respLink.setClickable(true);
        respLink.setFocusable(true);
        respLink.setOnClickListener(new ActionClickListener(this, this, 2));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.topMargin = ((Number) dp.invoke(8.0F)).intValue();
        col.addView(respLink, rp);

        TextView foot = new TextView(this);
        foot.setText(PermissionText.getText(this, "home_rodape", R.string.home_rodape));
        foot.setTextSize(12);
        foot.setGravity(Gravity.CENTER);
        foot.setTextColor(ChatTheme.subtitleColor(this));
        foot.setPadding(0, ((Number) dp.invoke(24.0F)).intValue(), 0, 0);
        col.addView(foot, new LinearLayout.LayoutParams(-1, -2));

        ScrollView sv = new ScrollView(this);
        // Stretches the column to the full screen height when its content is shorter than the
        // screen.
        sv.setFillViewport(true);
        sv.setBackground(new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ChatTheme.backgroundTop(this), ChatTheme.backgroundBottom(this), ChatTheme.backgroundBottom(this)}));
        // ScrollView extends FrameLayout, so its child takes FrameLayout params. The wrap-content
        // height is what lets the column scroll.
        sv.addView(col, new FrameLayout.LayoutParams(-1, -2));
        ViewCompat.setOnApplyWindowInsetsListener(sv, new ScreenCallback(20));

        // icones claros/escuros da barra de status conforme o tema
        Window window = getWindow();
        View decorView = getWindow().getDecorView();
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decorView);
        // Passing true asks for dark icons on a light bar, so light themes get dark icons and dark
        // themes get light ones.
        controller.setAppearanceLightStatusBars(!ChatTheme.isDark(this));

        // Called last, after the whole tree is built, with the scroll view as the root.
        setContentView(sv);
    }

}
