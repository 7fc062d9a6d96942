/*
 * Builds the messages screen entirely in code and merges three sources into one time-sorted list
 * of chat bubbles: conversation messages held in `mensagens`, SMS entries from `CaixaLocal`, and
 * sends still waiting in `FilaOffline`. `onCreate` builds the view tree and stores the views that
 * `atualizar` later fills. `atualizar` clears `lista` and rebuilds it from `mensagens`,
 * `tituloConversa`, `semInternet` and `conversaId`. Text and audio sends, like `recarregar`, run
 * on one single-thread executor, while view work stays on the main thread. `onResume` attaches the
 * `CaixaLocal` change callback and posts `atualizador`; `onPause` detaches them and releases the
 * player, the speech recognizer and any recording in progress.
 */
package br.com.cymera.crianca.ui;

import app.listeners.AtualizadorRecados;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;

import app.dispatch.TaskRunner;

import androidx.appcompat.app.AlertDialog;

import br.com.cymera.crianca.R;
import br.com.cymera.crianca.mensagens.CaixaLocal;
import br.com.cymera.crianca.mensagens.GravadorAudio;
import br.com.cymera.crianca.mensagens.NotificacaoRecado;
import br.com.cymera.crianca.mensagens.RecadosApi;
import br.com.cymera.crianca.responsavel.ActionClickListener;
import br.com.cymera.crianca.responsavel.MultiActionSupplier;
import br.com.cymera.crianca.sos.FilaOffline;

import app.listeners.RecordTouchListener;
import app.listeners.OnClickAction;

import androidx.activity.result.ActivityResultLauncher;

import androidx.appcompat.app.AppCompatActivity;

import texts.PermissionText;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.listeners.ScreenCallback;

import prefs.AppPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.listeners.BubbleTimeComparator;
import app.listeners.ChatTheme;
import app.listeners.DpToPxConverter;
import app.listeners.MensagemSendTask;
import app.listeners.MensagemUiAction;
import app.listeners.MensagensCallback;
import app.listeners.MensagesClickListener;
import app.listeners.MessageBubble;
import app.listeners.SendTextClickListener;

/**
 * Tela de recados da crianca: mostra a conversa com a familia, os SMS da
 * caixa local e os envios ainda na fila offline, e permite gravar audio ou
 * escrever uma mensagem.
 */
public final class MensagensActivity extends AppCompatActivity {

    /** Verdadeiro enquanto a tela de mensagens esta em primeiro plano. */
    public static volatile boolean visivel = false;

    /**
     * Main-thread handler. `onResume` posts `atualizador` here, and `onPause` drops every pending
     * callback and message on it, so nothing queued on this handler runs while the screen is
     * paused.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so sends and reloads run one at a time, in the order they were submitted,
     * away from the UI thread. After `onDestroy` shuts it down, `execute` rejects new tasks;
     * `recarregar` turns that rejection into a false result.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Vertical container that holds the bubbles. It is null until `onCreate` runs, and `atualizar`
     * returns early while it is null.
     */
    public LinearLayout lista;
    public ScrollView rolagem;
    public TextView titulo;
    public TextView aviso;
    /**
     * Read once in `onCreate` from the `recados_conversa_id` preference. Null makes `atualizar`
     * show the no-conversation warning, unless the no-internet warning takes precedence.
     */
    public String conversaId;
    /**
     * When this is blank, `atualizar` shows the default `msg_titulo` text instead.
     */
    public String tituloConversa = "";
    /**
     * Starts empty. `atualizar` casts each element to `RecadosApi.Mensagem`, so that is the only
     * element type this list may hold.
     */
    public List mensagens = CollectionsKt.emptyList();
    /**
     * When true, `atualizar` shows the no-internet warning. This check comes before the
     * null-`conversaId` check.
     */
    public boolean semInternet;
    public Button botaoGravar;
    /**
     * Non-null only while a recording is open. `terminarGravacao` takes the recorder and clears
     * this field before it stops or cancels, and `onPause` cancels it and clears it, so a later
     * call finds null and does nothing.
     */
    public GravadorAudio gravador;
    /**
     * Playback in progress, if any. `pararAudio` stops it, releases it and sets this field to
     * null.
     */
    public MediaPlayer player;
    /**
     * Registered in the constructor because the Activity Result API requires
     * `registerForActivityResult` to run before the activity is started. It asks for several
     * permissions at once, and the result goes to `ScreenCallback(19)`.
     */
    public final ActivityResultLauncher<String[]> gravacaoLauncher;
    /**
     * Speech recognizer. `onPause` destroys it and clears this field, so a new recognizer has to
     * be created after the screen resumes.
     */
    public android.speech.SpeechRecognizer reconhecedor;
    /**
     * Panel with the quick phrases and the speak and keyboard buttons. It is GONE when built, and
     * `enviarTexto` hides it again after each send.
     */
    public LinearLayout painelTexto;

    /**
     * Runnable bound to this activity. `onResume` removes it and then posts it, so at most one
     * copy sits in the handler queue.
     */
    public final AtualizadorRecados atualizador;
    public long ultimaAtualizacao = -1;
    /** Set by the SMS fallback once a text has left by SMS or been queued. */
    public volatile boolean envioConcluido;
    /** Set once a recording could not be sent and waits in the offline queue. */
    public volatile boolean audioPendente;

    /**
     * Both final fields are set here, during construction, so they exist before any lifecycle
     * callback runs.
     */
    public MensagensActivity() {
        super();

        ActivityResultLauncher<String[]> registerForActivityResult = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                new ScreenCallback(19));
        // Kotlin-style guard: throws if the launcher came back null, so the final field is never
        // left null.
        Intrinsics.checkNotNullExpressionValue(registerForActivityResult,
                "registerForActivityResult(...)");
        this.gravacaoLauncher = registerForActivityResult;
        this.atualizador = new AtualizadorRecados(23, this);
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        // Initialised before any label is built, because every text on this screen comes from
        // `PermissionText.getText` with a key and a string resource.
        PermissionText.INSTANCE.init(this);
        Object valor;
        try {
            // A failure while reading preferences is caught and turned into a `Result.Failure`,
            // which the next line maps to a null `conversaId`.
            valor = new AppPrefs(this).prefs.getString("recados_conversa_id", null);
        } catch (Throwable th) {
            valor = ResultKt.createFailure(th);
        }
        // Any Result.Failure coming out of the try/catch is dropped, so conversaId is either a
        // String or null.
        String str = (String) (valor instanceof Result.Failure ? null : valor);
        this.conversaId = str;

        // Converter from dp to pixels. `apply` returns a `Number`, and `intValue` truncates it, so
        // each padding and margin below is a whole pixel count.
        DpToPxConverter conversor = new DpToPxConverter(this, 1);
        LinearLayout linearLayout = new LinearLayout(this);
        // Vertical root. Children are added in order: header, warning, scrolling list, and send
        // bar.
        linearLayout.setOrientation(1);
        // Three colors are spread evenly top to bottom. The second and third are the same, so the
        // gradient only changes in the top half and the bottom half is one solid color.
        linearLayout.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ChatTheme.getInputBackgroundColor(this),
                        ChatTheme.getOwnBubbleColor(this), ChatTheme.getOwnBubbleColor(this)}));

        // ── Topo: Voltar + Titulo ──
        LinearLayout linearLayout2 = new LinearLayout(this);
        // Horizontal row. Gravity 16 (`CENTER_VERTICAL`) lines up the back button and the title.
        linearLayout2.setOrientation(0);
        linearLayout2.setGravity(16);
        // Padding of 10, 8, 10 and 4 dp (left, top, right, bottom), converted to pixels.
        linearLayout2.setPadding(((Number) conversor.apply(10.0f)).intValue(),
                ((Number) conversor.apply(8.0f)).intValue(),
                ((Number) conversor.apply(10.0f)).intValue(),
                ((Number) conversor.apply(4.0f)).intValue());

        Button button = new Button(this);
        PermissionText permissaoTarefa = PermissionText.INSTANCE;
        button.setText(PermissionText.getText(this, "msg_voltar", R.string.msg_voltar));
        button.setTextSize(14.0f);
        button.setAllCaps(false);
        // A null state-list animator removes the default press elevation animation of `Button`.
        button.setStateListAnimator(null);
        // Keeps the back button at least 44 dp wide and tall, whatever the length of its label.
        button.setMinHeight(((Number) conversor.apply(44.0f)).intValue());
        button.setMinWidth(((Number) conversor.apply(44.0f)).intValue());
        button.setTextColor(ChatTheme.getTextPrimaryColor(this));
        button.setBackground(ChatTheme.createDefaultBubbleDrawable(this, 12, 12.0f));
        button.setOnClickListener(new MensagesClickListener(this, 0));
        linearLayout2.addView(button, new LinearLayout.LayoutParams(-2, -2));

        TextView titulo = new TextView(this);
        titulo.setText(PermissionText.getText(this, "msg_titulo", R.string.msg_titulo));
        titulo.setTextSize(18.0f);
        // Style 1 is `Typeface.BOLD`, applied on top of the current typeface.
        titulo.setTypeface(titulo.getTypeface(), 1);
        titulo.setTextColor(ChatTheme.getTextPrimaryColor(this));
        // Gravity 17 (`CENTER`) centres the single-line title in the space it gets.
        titulo.setGravity(17);
        titulo.setMaxLines(1);
        this.titulo = titulo;
        // Width 0 with weight 1 gives the title all the row width left after the back button.
        linearLayout2.addView(titulo, new LinearLayout.LayoutParams(0, -2, 1.0f));

        linearLayout.addView(linearLayout2, new LinearLayout.LayoutParams(-1, -2));

        // ── Aviso (sem internet / sem conversa) ──
        TextView textView = new TextView(this);
        // Starts with the loading text. The first `atualizar` either hides this view or replaces
        // its text.
        textView.setText(PermissionText.getText(this, "msg_carregando", R.string.msg_carregando));
        textView.setTextSize(13.0f);
        textView.setGravity(17);
        // Text and background colors follow `ChatTheme.isNightMode`.
        textView.setTextColor(
                ChatTheme.isNightMode(this) ? -670398 : -8760832);
        textView.setBackground(ChatTheme.createBubbleDrawable(this,
                ChatTheme.isNightMode(this) ? -14016240 : -134180,
                ChatTheme.getSeparatorColor(this), 12.0f));
        textView.setPadding(((Number) conversor.apply(10.0f)).intValue(),
                ((Number) conversor.apply(6.0f)).intValue(),
                ((Number) conversor.apply(10.0f)).intValue(),
                ((Number) conversor.apply(6.0f)).intValue());
        this.aviso = textView;
        // Full width, with 10 dp side margins and 4 dp below, so the warning lines up with the
        // list padding.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.leftMargin = ((Number) conversor.apply(10.0f)).intValue();
        params.rightMargin = ((Number) conversor.apply(10.0f)).intValue();
        params.bottomMargin = ((Number) conversor.apply(4.0f)).intValue();
        linearLayout.addView(textView, params);

        // ── Lista de mensagens (ScrollView) ──
        LinearLayout linearLayout3 = new LinearLayout(this);
        linearLayout3.setOrientation(1);
        linearLayout3.setPadding(((Number) conversor.apply(10.0f)).intValue(),
                ((Number) conversor.apply(4.0f)).intValue(),
                ((Number) conversor.apply(10.0f)).intValue(),
                ((Number) conversor.apply(8.0f)).intValue());
        // Stored before it is added to the `ScrollView`, because the null-check on the next lines
        // reads it from the field.
        this.lista = linearLayout3;

        ScrollView scrollView = new ScrollView(this);
        // `fillViewport` stretches `lista` to at least the visible height when it has fewer
        // bubbles than fit on screen.
        scrollView.setFillViewport(true);
        LinearLayout linearLayout4 = this.lista;
        if (linearLayout4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("lista");
            linearLayout4 = null;
        }
        // `ScrollView` extends `FrameLayout`, so its child takes `FrameLayout.LayoutParams`: full
        // width, content height.
        scrollView.addView(linearLayout4, new FrameLayout.LayoutParams(-1, -2));
        this.rolagem = scrollView;
        // Height 0 with weight 1 lets the list take all the vertical space left between the top
        // rows and the send bar.
        linearLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0f));

        // ── Barra de envio: modos GRAVAR e ESCREVER ──
        LinearLayout linearLayout5 = new LinearLayout(this);
        linearLayout5.setOrientation(1);
        linearLayout5.setPadding(((Number) conversor.apply(10.0f)).intValue(),
                ((Number) conversor.apply(4.0f)).intValue(),
                ((Number) conversor.apply(10.0f)).intValue(),
                ((Number) conversor.apply(8.0f)).intValue());

        // Horizontal row holding the record button and the write button.
        LinearLayout linearLayout6 = new LinearLayout(this);
        linearLayout6.setOrientation(0);
        Button button2 = new Button(this);
        button2.setText(PermissionText.getText(this, "msg_gravar", R.string.msg_gravar));
        button2.setTextSize(15.0f);
        button2.setAllCaps(false);
        button2.setStateListAnimator(null);
        button2.setTypeface(button2.getTypeface(), 1);
        button2.setTextColor(-1);
        // The record button is at least 72 dp tall.
        button2.setMinHeight(((Number) conversor.apply(72.0f)).intValue());
        GradientDrawable gradientDrawable = new GradientDrawable();
        // Shape 0 is `GradientDrawable.RECTANGLE`, rounded by the corner radius set next.
        gradientDrawable.setShape(0);
        // A 36 dp radius is half the 72 dp minimum height, so at that height the button has fully
        // round ends.
        gradientDrawable.setCornerRadius(((Number) conversor.apply(36.0f)).intValue());
        gradientDrawable.setColor(ChatTheme.getAccentColor(this));
        button2.setBackground(gradientDrawable);
        button2.setContentDescription(PermissionText.getText(this, "msg_gravar", R.string.msg_gravar));
        // Recording is driven by a touch listener, not a click listener.
        button2.setOnTouchListener(new RecordTouchListener(1, this));
        this.botaoGravar = button2;
        // Weights 2 and 1: the record button gets two thirds of the row and the write button one
        // third, less its 8 dp left margin.
        linearLayout6.addView(button2, new LinearLayout.LayoutParams(0, -2, 2.0f));

        Button button3 = new Button(this);
        button3.setText(PermissionText.getText(this, "msg_escrever", R.string.msg_escrever));
        button3.setTextSize(15.0f);
        button3.setAllCaps(false);
        button3.setStateListAnimator(null);
        button3.setMinHeight(((Number) conversor.apply(72.0f)).intValue());
        button3.setTextColor(ChatTheme.getTextPrimaryColor(this));
        button3.setBackground(ChatTheme.createDefaultBubbleDrawable(this, 12, 18.0f));
        button3.setOnClickListener(new MensagesClickListener(this, 1));
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, -2, 1.0f);
        params2.leftMargin = ((Number) conversor.apply(8.0f)).intValue();
        linearLayout6.addView(button3, params2);
        linearLayout5.addView(linearLayout6, new LinearLayout.LayoutParams(-1, -2));

        // ── Painel de texto (oculto ate ser aberto) ──
        LinearLayout linearLayout7 = new LinearLayout(this);
        linearLayout7.setOrientation(1);
        // Visibility 8 is `View.GONE`, so the panel takes no space until something makes it
        // visible.
        linearLayout7.setVisibility(8);
        this.painelTexto = linearLayout7;

        // Frases prontas, duas por linha.
        List lista = CollectionsKt.listOf(new String[]{
                PermissionText.getText(this, "msg_frase_1", R.string.msg_frase_1),
                PermissionText.getText(this, "msg_frase_2", R.string.msg_frase_2),
                PermissionText.getText(this, "msg_frase_3", R.string.msg_frase_3),
                PermissionText.getText(this, "msg_frase_4", R.string.msg_frase_4)});

        // Divide as frases em pares.
        Iterable iterable;
        // Manual split into pairs. For 4 phrases, `resto` is 0 and `i2` is 2; the loop runs with
        // `i3` = 0 and 2, and `i4` is min(2, size - `i3`), which gives [[f1, f2], [f3, f4]]. With
        // 5 items the last group would hold one.
        if (lista instanceof RandomAccess) {
            int size = lista.size();
            int resto = size % 2 == 0 ? 0 : 1;
            int i2 = (size / 2) + resto;
            ArrayList arrayList = new ArrayList(i2);
            // The `i3 >= 0` test stops the loop if `i3 += 2` ever overflows to a negative value.
            for (int i3 = 0; i3 >= 0 && i3 < size; i3 += 2) {
                int i4 = size - i3;
                if (2 <= i4) {
                    i4 = 2;
                }
                ArrayList arrayList2 = new ArrayList(i4);
                for (int i5 = 0; i5 < i4; i5++) {
                    arrayList2.add(lista.get(i5 + i3));
                }
                arrayList.add(arrayList2);
            }
            iterable = arrayList;
        } else {
            // Lists without fast random access go through `chunked(2)` instead; the grouping into
            // pairs is the same.
            ArrayList arrayList3 = new ArrayList();
            Iterator iterator = lista.iterator();
            Intrinsics.checkNotNullParameter(iterator, "iterator");
            Iterator janelas;
            if (!iterator.hasNext()) {
                janelas = java.util.Collections.emptyIterator();
            } else {
                janelas = CollectionsKt.chunked(lista, 2).iterator();
            }
            while (janelas.hasNext()) {
                arrayList3.add((List) janelas.next());
            }
            iterable = arrayList3;
        }
        Iterator it = ((List) iterable).iterator();
        while (it.hasNext()) {
            // `i6` is the position inside the current pair, counted from 0.
            int i6 = 0;
            LinearLayout linearLayout8 = new LinearLayout(this);
            linearLayout8.setOrientation(0);
            Iterator it2 = ((List) it.next()).iterator();
            while (it2.hasNext()) {
                Object next = it2.next();
                int i7 = i6 + 1;
                // Guard for an index that has wrapped past `Integer.MAX_VALUE` into a negative
                // value.
                if (i6 < 0) {
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }
                String str2 = (String) next;
                // Each phrase button carries its own phrase into its action.
                Button button4 = criarBotao(str2, new MultiActionSupplier(this, 2, str2));
                LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(0, -2, 1.0f);
                params3.topMargin = ((Number) conversor.apply(8.0f)).intValue();
                // Only the second button of a pair gets an 8 dp left margin, which acts as the gap
                // between the two.
                if (i6 == 1) {
                    params3.leftMargin = ((Number) conversor.apply(8.0f)).intValue();
                }
                linearLayout8.addView(button4, params3);
                i6 = i7;
            }
            LinearLayout linearLayout9 = this.painelTexto;
            if (linearLayout9 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("painelTexto");
                linearLayout9 = null;
            }
            linearLayout9.addView(linearLayout8, new LinearLayout.LayoutParams(-1, -2));
        }

        // Linha final: falar e teclado.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(0);
        PermissionText permissaoTarefa2 = PermissionText.INSTANCE;
        Button button5 = criarBotao(PermissionText.getText(this, "msg_falar", R.string.msg_falar), new MensagensCallback(this, 2));
        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(0, -2, 1.0f);
        params4.topMargin = ((Number) conversor.apply(8.0f)).intValue();
        layout.addView(button5, params4);
        Button button6 = criarBotao(PermissionText.getText(this, "msg_teclado", R.string.msg_teclado), new MensagensCallback(this, 3));
        LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(0, -2, 1.0f);
        params5.topMargin = ((Number) conversor.apply(8.0f)).intValue();
        params5.leftMargin = ((Number) conversor.apply(8.0f)).intValue();
        layout.addView(button6, params5);
        LinearLayout linearLayout11 = this.painelTexto;
        if (linearLayout11 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("painelTexto");
            linearLayout11 = null;
        }
        linearLayout11.addView(layout, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout linearLayout12 = this.painelTexto;
        if (linearLayout12 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("painelTexto");
            linearLayout12 = null;
        }
        // The panel goes below the record and write row, inside the send bar.
        linearLayout5.addView(linearLayout12, new LinearLayout.LayoutParams(-1, -2));

        linearLayout.addView(linearLayout5, new LinearLayout.LayoutParams(-1, -2));

        // Insets do sistema e icones da barra conforme o modo noturno.
        ViewCompat.setOnApplyWindowInsetsListener(linearLayout, new ScreenCallback(20));

        Window window = getWindow();
        View decorView = getWindow().getDecorView();
        WindowInsetsControllerCompat controlador = new WindowInsetsControllerCompat(window, decorView);

        // `uiMode & 48` is the night-mode mask and 32 means night. Light status-bar appearance,
        // meaning dark icons, is used only outside night mode.
        controlador.setAppearanceLightStatusBars(
                !((getResources().getConfiguration().uiMode & 48) == 32));

        // The content view is set only after the whole tree is built, and after `titulo`, `aviso`,
        // `lista`, `rolagem`, `botaoGravar` and `painelTexto` have all been assigned.
        setContentView(linearLayout);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        try {
            // shutdown takes no new work, but a running send finishes and sends still waiting in
            // the queue run, since the screen already confirmed them.
            this.executor.shutdown();
        } catch (Throwable th) {
            // A failure during shutdown is wrapped and discarded, so `onDestroy` never throws from
            // here.
            ResultKt.createFailure(th);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Cleared first, so code that reads the static flag stops treating the screen as visible.
        visivel = false;
        // Removes the change callback, so changes to the local box no longer trigger redraws of a
        // paused screen; `onResume` sets it again.
        CaixaLocal.INSTANCE.setAoMudar(null);
        // A null token removes every pending runnable and message on this handler, including a
        // queued `atualizador`.
        this.handler.removeCallbacksAndMessages(null);
        pararAudio();

        // Encerra o reconhecimento de voz em andamento.
        try {
            android.speech.SpeechRecognizer r = this.reconhecedor;
            if (r != null) r.destroy();
        } catch (Throwable t) {
            ResultKt.createFailure(t);
        }
        this.reconhecedor = null;

        try {
            // A recording still open when the screen pauses is cancelled, not sent. The field is
            // then cleared, so a later `terminarGravacao` returns at once.
            if (this.gravador != null) this.gravador.cancelar();
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
        this.gravador = null;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Order on resume: mark visible, reattach the `CaixaLocal` callback, clear the recado
        // notification, then queue one refresh.
        visivel = true;
        CaixaLocal.INSTANCE.setAoMudar(new MensagensCallback(this, 0));
        NotificacaoRecado.INSTANCE.limpar(this);
        // Removing before posting keeps repeated resumes from stacking several copies of
        // `atualizador` in the queue.
        this.handler.removeCallbacks(this.atualizador);
        this.handler.post(this.atualizador);
    }

    /**
     * Builds the standard panel button: 15 sp text, not all caps, at least 54 dp tall, with theme
     * colors. A click runs `action` through `OnClickAction(5, action)`.
     */
    public final Button criarBotao(final String charSequence, final Function0 action) {
        final Button button = new Button(this);
        button.setText(charSequence);
        button.setTextSize(15.0f);
        button.setAllCaps(false);
        button.setStateListAnimator(null);
        Context ctx1 = button.getContext();
        Intrinsics.checkNotNullExpressionValue(ctx1, "getContext(...)");
        button.setMinHeight(ChatTheme.dpToPx(ctx1, 54.0f));
        Context ctx2 = button.getContext();
        Intrinsics.checkNotNullExpressionValue(ctx2, "getContext(...)");
        button.setTextColor(ChatTheme.getTextPrimaryColor(ctx2));
        Context ctx3 = button.getContext();
        Intrinsics.checkNotNullExpressionValue(ctx3, "getContext(...)");
        button.setBackground(ChatTheme.createDefaultBubbleDrawable(ctx3, 12, 14.0f));
        button.setOnClickListener(new OnClickAction(5, action));
        return button;
    }

    /**
     * Trims the text and returns without vibrating when nothing is left. For example, "  oi  "
     * becomes "oi", and "   " is dropped. It touches views, so it has to run on the main thread.
     */
    public final void enviarTexto(final String trim) {
        final String trim2 = StringsKt.trim(trim).toString();
        if (trim2.length() == 0) {
            return;
        }

        vibrar(20L);
        LinearLayout linearLayout = this.painelTexto;
        if (linearLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("painelTexto");
            linearLayout = null;
        }
        // The panel is hidden before the send is queued, so the screen returns to the record and
        // write row straight away.
        linearLayout.setVisibility(8);
        final MensagemSendTask tarefa = new MensagemSendTask(this, trim2, 0);
        // The send runs on the single worker thread as `MensagemSendTask` with the trimmed text.
        // It waits behind any send or reload already queued.
        this.executor.execute(tarefa);
    }

    /**
     * Reloads the conversation on the executor (MensagemUiAction 1, which hands the result to the
     * UI thread). Returns false once the screen is destroyed: its executor takes no more work and
     * there is nothing left to reload.
     */
    public final boolean recarregar() {
        try {
            this.executor.execute(new MensagemUiAction(this, 1));
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    /**
     * Stops playback only while it is playing, but always releases the player. The field ends null
     * even when the player throws, so a second call does nothing.
     */
    public final void pararAudio() {
        try {
            MediaPlayer mediaPlayer = this.player;
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            }
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
        this.player = null;
    }

    /**
     * Rebuilds the whole list on the main thread: conversation messages, then `CaixaLocal` SMS,
     * then offline-queue sends not already shown. It then sorts them, replaces every row, and
     * updates the title and the warning.
     */
    public final void atualizar() {
        String str;
        if (this.lista == null) {
            return;
        }
        final ArrayList arrayList = new ArrayList();
        Iterator it = this.mensagens.iterator();
        while (it.hasNext()) {
            final RecadosApi.Mensagem mensagem = (RecadosApi.Mensagem) it.next();
            // Messages of type `sistema` and deleted messages are left out. Every other message
            // becomes one bubble.
            if (!Intrinsics.areEqual(mensagem.getTipo(), "sistema") && !mensagem.getApagada()) {
                boolean areEqual = Intrinsics.areEqual(mensagem.getTipo(), "audio");

                // Label choice: an expired audio shows `msg_audio_expirado`, any other audio shows
                // its duration label, and anything else shows its body, with a null body shown as
                // "".
                if (areEqual && mensagem.getAudioExpirado()) {
                    PermissionText permissaoTarefa = PermissionText.INSTANCE;
                    str = PermissionText.getText(this, "msg_audio_expirado", R.string.msg_audio_expirado);
                } else if (areEqual) {
                    str = rotuloAudio(mensagem.getAudioSeg());
                } else {
                    String textoRestoQueda = mensagem.getCorpo();
                    if (textoRestoQueda == null) {
                        textoRestoQueda = "";
                    }
                    str = textoRestoQueda;
                }
                String texto = "";

                // Delivery mark: `enviado` gives "·", `entregue` gives "✓", and `lido` gives "✓✓".
                // A null or unknown state gives no mark.
                String estado = mensagem.getEstado();
                if (estado != null) {
                    switch (estado) {
                        case "enviado":
                            texto = "·";
                            break;
                        case "entregue":
                            texto = "✓";
                            break;
                        case "lido":
                            texto = "✓✓";
                            break;
                        default:
                            // mantém o padrão ""
                            break;
                    }
                }

                final long criadoEmMs = mensagem.getCriadoEmMs();
                final boolean souEu = mensagem.getSouEu();
                final String autorNome = mensagem.getAutorNome();
                final boolean temAudio = Intrinsics.areEqual(mensagem.getTipo(), "audio");
                // The trim drops the trailing space when there is no mark. A time of 14:05 with
                // state `lido` gives "14:05 ✓✓"; with no state it gives "14:05".
                final String linhaTempo = StringsKt.trim(RecadosApi.INSTANCE.horaLocal(mensagem.getCriadoEmMs()) + " " + texto).toString();

                // The id is set only for an audio message that has audio and has not expired. A
                // null id leaves the bubble without the play click below.
                final Long audioId = temAudio && mensagem.getTemAudio() && !mensagem.getAudioExpirado() ? Long.valueOf(mensagem.getId()) : null;

                final MessageBubble bolha = new MessageBubble(criadoEmMs, souEu, autorNome, str, linhaTempo, audioId);
                arrayList.add(bolha);
            }
        }

        // SMS da caixa local; enviados por SMS sao mostrados enquanto ainda estao na fila offline.
        List<FilaOffline.Item> list = FilaOffline.INSTANCE.itens(this);
        HashSet idsNaCaixa = new HashSet();
        for (CaixaLocal.Item item : CaixaLocal.INSTANCE.ler(this)) {
            String tipo = item.getTipo();
            // Incoming SMS appear as messages from others, with an "SMS" footer and no audio.
            if (Intrinsics.areEqual(tipo, "sms_in")) {
                PermissionText permissaoTarefa = PermissionText.INSTANCE;
                final String rodape = RecadosApi.INSTANCE.horaLocal(item.getCriadoEmMs()) + " · "
                        + PermissionText.getText(this, "msg_por_sms", R.string.msg_por_sms);
                arrayList.add(new MessageBubble(item.getCriadoEmMs(), false, item.getAutorNome(), item.getCorpo(), rodape, (Long) null));
                continue;
            }
            // An outgoing SMS with no `filaId` is always shown. One with a `filaId` is shown only
            // while the queue still holds an item with that id. Its id goes into `idsNaCaixa`, so
            // the queue loop below does not show it a second time.
            if (Intrinsics.areEqual(tipo, "sms_out")) {
                boolean naFila = false;
                if (item.getFilaId() != null) {
                    for (FilaOffline.Item pendente : list) {
                        if (Intrinsics.areEqual(pendente.getId(), item.getFilaId())) {
                            naFila = true;
                            break;
                        }
                    }
                }
                // The queue no longer holds the item, so this entry is not shown.
                if (item.getFilaId() != null && !naFila) {
                    continue;
                }
                if (item.getFilaId() != null) {
                    idsNaCaixa.add(item.getFilaId());
                }
                PermissionText permissaoTarefa = PermissionText.INSTANCE;
                final String rodape = RecadosApi.INSTANCE.horaLocal(item.getCriadoEmMs()) + " · "
                        + PermissionText.getText(this, "msg_por_sms", R.string.msg_por_sms) + " · "
                        + PermissionText.getText(this, "msg_pendente", R.string.msg_pendente);
                arrayList.add(new MessageBubble(item.getCriadoEmMs(), true, "", item.getCorpo(), rodape, (Long) null));
            }
        }

        // Envios ainda na fila offline que nao aparecem na caixa local.
        for (final FilaOffline.Item item : list) {
            if (idsNaCaixa.contains(item.getId())) {
                continue;
            }
            if (Intrinsics.areEqual(item.getRota(), "recados/audio/enviar")) {

                // `optInt` returns 0 when `seg` is missing. A value of 0 or less becomes null, so
                // `rotuloAudio` falls back to the no-duration label.
                final int segundos = item.getCorpo().optInt("seg", 0);

                Integer valueOf = Integer.valueOf(segundos);

                if (segundos <= 0) {
                    valueOf = null;
                }

                final String text = rotuloAudio(valueOf);

                PermissionText permissaoTarefa = PermissionText.INSTANCE;
                final String statusCaseSensitive = PermissionText.getText(this, "msg_audio_pendente", R.string.msg_audio_pendente);

                final MessageBubble bolha = new MessageBubble(item.getCriadoEmMs(), true, "", text, statusCaseSensitive, (Long) null);
                arrayList.add(bolha);

            } else if (Intrinsics.areEqual(item.getRota(), "recados/enviar")) {

                // `optString` returns "" when `corpo` is missing, so the bubble then has empty
                // text rather than null.
                final String text = item.getCorpo().optString("corpo");
                Intrinsics.checkNotNullExpressionValue(text, "optString(...)");

                final String footer = RecadosApi.INSTANCE.horaLocal(item.getCriadoEmMs()) + " · " + PermissionText.getText(this, "msg_pendente", R.string.msg_pendente);

                final MessageBubble bolha = new MessageBubble(item.getCriadoEmMs(), true, "", text, footer, (Long) null);
                arrayList.add(bolha);
            }
        }

        // Sorted with `BubbleTimeComparator`; with 0 or 1 bubbles there is nothing to sort.
        if (arrayList.size() > 1) {
            CollectionsKt.sortWith(arrayList, new BubbleTimeComparator());
        }

        LinearLayout linearLayout = this.lista;
        if (linearLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("lista");
            linearLayout = null;
        }
        // Every call discards all previous rows, so the list only ever shows the latest merge.
        linearLayout.removeAllViews();
        // With no bubbles, one centred `msg_vazio` line is shown, with 30 dp of padding above and
        // below.
        if (arrayList.isEmpty()) {
            LinearLayout linearLayout2 = this.lista;
            if (linearLayout2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("lista");
                linearLayout2 = null;
            }
            TextView textView = new TextView(this);
            PermissionText permissaoTarefa2 = PermissionText.INSTANCE;
            textView.setText(PermissionText.getText(this, "msg_vazio", R.string.msg_vazio));
            textView.setTextSize(15.0f);
            textView.setGravity(17);
            Context ctx = textView.getContext();
            Intrinsics.checkNotNullExpressionValue(ctx, "getContext(...)");
            textView.setTextColor(ChatTheme.getHintTextColor(ctx));
            Context ctx2 = textView.getContext();
            Intrinsics.checkNotNullExpressionValue(ctx2, "getContext(...)");
            int dpToPx1 = ChatTheme.dpToPx(ctx2, 30.0f);
            Context ctx3 = textView.getContext();
            Intrinsics.checkNotNullExpressionValue(ctx3, "getContext(...)");
            textView.setPadding(0, dpToPx1, 0, ChatTheme.dpToPx(ctx3, 30.0f));
            linearLayout2.addView(textView);
        } else {
            Iterator it2 = arrayList.iterator();
            while (it2.hasNext()) {
                // Cada mensagem recebe bolha propria, alinhada por autoria.
                final MessageBubble msg = (MessageBubble) it2.next();
                ViewGroup linearLayout3 = this.lista;
                if (linearLayout3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("lista");
                    linearLayout3 = null;
                }
                // Sizes in dp: a 20 dp margin on the side away from the bubble's edge, padding of
                // 8 dp vertical and 12 dp horizontal inside the bubble, and 2 dp above and below
                // the body text.
                final float margem = 20.0f;
                final float paddingV = 8.0f;
                final float paddingH = 12.0f;
                final float dpRef = 2.0f;

                final DpToPxConverter conv = new DpToPxConverter(this, 0);
                final boolean atMine = msg.minha;

                LinearLayout bolhaInterna = new LinearLayout(this);
                bolhaInterna.setOrientation(1);
                final String footer = msg.rodape;
                final String texto = msg.texto;
                final String autor = msg.autor;

                GradientDrawable background;
                // Own messages use the surface-variant fill with an accent-colored border; others
                // use the default bubble drawable.
                if (atMine) {
                    background = ChatTheme.createBubbleDrawable(this,
                            ChatTheme.getSurfaceVariantColor(this),
                            ChatTheme.getAccentColor(this), 16.0f);
                } else {
                    background = ChatTheme.createDefaultBubbleDrawable(this, 12, 16.0f);
                }
                bolhaInterna.setBackground(background);

                bolhaInterna.setPadding(((Number) conv.apply(paddingH)).intValue(), ((Number) conv.apply(paddingV)).intValue(),
                        ((Number) conv.apply(paddingH)).intValue(), ((Number) conv.apply(paddingV)).intValue());

                // The author name is added only to messages from others, and only when
                // isBlank(autor) is false.
                if (!atMine && !StringsKt.isBlank(autor)) {
                    TextView nomeAutor = new TextView(this);
                    nomeAutor.setText(autor);
                    nomeAutor.setTextSize(12.0f);
                    nomeAutor.setTypeface(nomeAutor.getTypeface(), 1);
                    nomeAutor.setTextColor((getResources().getConfiguration().uiMode & 48) == 32 ? -9508956 : -16752342);
                    bolhaInterna.addView(nomeAutor);
                }

                TextView corpoTexto = new TextView(this);
                corpoTexto.setText(texto);
                corpoTexto.setTextSize(17.0f);
                corpoTexto.setTextColor(ChatTheme.getTextPrimaryColor(this));
                corpoTexto.setPadding(0, ((Number) conv.apply(dpRef)).intValue(), 0, ((Number) conv.apply(dpRef)).intValue());
                bolhaInterna.addView(corpoTexto);

                // The footer line is added only when it is not blank. Gravity 8388613 is END and
                // 8388611 is START, so it aligns to the same side as the bubble.
                if (!StringsKt.isBlank(footer)) {
                    TextView tempoEMarca = new TextView(this);
                    tempoEMarca.setText(footer);
                    tempoEMarca.setTextSize(11.0f);
                    tempoEMarca.setTextColor(ChatTheme.getHintTextColor(this));
                    tempoEMarca.setGravity(atMine ? 8388613 : 8388611);
                    bolhaInterna.addView(tempoEMarca);
                }

                // Audio: toda a bolha vira o botao de reproducao.
                if (msg.audioId != null) {
                    bolhaInterna.setClickable(true);
                    bolhaInterna.setContentDescription(texto);
                    // The whole bubble plays the audio through `ActionClickListener`, which
                    // receives this message.
                    bolhaInterna.setOnClickListener(new ActionClickListener(this, msg, 1));
                }

                LinearLayout trilho = new LinearLayout(this);
                trilho.setOrientation(0);
                // The row aligns the bubble to END for own messages and to START for others.
                trilho.setGravity(atMine ? 8388613 : 8388611);
                int larguraTela = getResources().getDisplayMetrics().widthPixels;
                // For example, on a screen 1080 px wide, 1080 × 0.88 = 950.4, which truncates to a
                // 950 px limit.
                int larguraMax = (int) (larguraTela * 0.88f);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                params.width = -2;
                int recuo = ((Number) conv.apply(margem)).intValue();
                // The 20 dp margin sits on the inner side: left of own bubbles and right of
                // others, so a long bubble never reaches the opposite edge.
                if (atMine) {
                    params.leftMargin = recuo;
                } else {
                    params.rightMargin = recuo;
                }
                trilho.addView(bolhaInterna, params);
                int childCount8 = bolhaInterna.getChildCount();
                // The width limit is set as `maxWidth` on each `TextView` child of the bubble, not
                // on the bubble layout itself.
                for (int i6 = 0; i6 < childCount8; i6++) {
                    View childAt = bolhaInterna.getChildAt(i6);
                    TextView textView = childAt instanceof TextView ? (TextView) childAt : null;
                    if (textView != null) {
                        textView.setMaxWidth(larguraMax);
                    }
                }

                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(-1, -2);
                // Each row gets 6 dp of space above it and the full width of the list.
                params2.topMargin = ((Number) conv.apply(6.0f)).intValue();
                trilho.setLayoutParams(params2);
                linearLayout3.addView(trilho);
            }
        }

        final String titulo;

        TextView textView = this.titulo;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("titulo");
            textView = null;
        }
        // A blank conversation title falls back to `msg_titulo`.
        if (StringsKt.isBlank(this.tituloConversa)) {
            PermissionText permissaoTarefa3 = PermissionText.INSTANCE;
            titulo = PermissionText.getText(this, "msg_titulo", R.string.msg_titulo);
        } else {
            titulo = this.tituloConversa;
        }
        textView.setText(titulo);
        // Warning precedence: no internet first, then no conversation; otherwise the warning is
        // hidden. This also hides any text that `mostrarAviso` had put there.
        if (this.semInternet) {
            View view = this.aviso;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("aviso");
                view = null;
            }
            view.setVisibility(0);
            TextView textView2 = this.aviso;
            if (textView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("aviso");
                textView2 = null;
            }
            PermissionText permissaoTarefa4 = PermissionText.INSTANCE;
            textView2.setText(PermissionText.getText(this, "msg_sem_internet", R.string.msg_sem_internet));
        } else if (this.conversaId == null) {
            View view2 = this.aviso;
            if (view2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("aviso");
                view2 = null;
            }
            view2.setVisibility(0);
            TextView textView3 = this.aviso;
            if (textView3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("aviso");
                textView3 = null;
            }
            PermissionText permissaoTarefa5 = PermissionText.INSTANCE;
            textView3.setText(PermissionText.getText(this, "msg_sem_conversa", R.string.msg_sem_conversa));
        } else {
            View view3 = this.aviso;
            if (view3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("aviso");
                view3 = null;
            }
            view3.setVisibility(8);
        }
        ScrollView scrollView = this.rolagem;
        if (scrollView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rolagem");
            scrollView = null;
        }
        // The `MensagemUiAction(this, 0)` runnable is posted to the `ScrollView`'s own queue, so
        // it runs after this pass has attached the new rows.
        scrollView.post(new MensagemUiAction(this, 0));
    }

    /**
     * Null or non-positive seconds give `msg_audio_sem_tempo`. Otherwise the resource text is used
     * as a `String.format` pattern with the seconds as its one argument.
     */
    public final String rotuloAudio(Integer num) {
        Object failure;
        if (num == null || num.intValue() <= 0) {
            PermissionText permissaoTarefa = PermissionText.INSTANCE;
            return PermissionText.getText(this, "msg_audio_sem_tempo", R.string.msg_audio_sem_tempo);
        }
        try {
            PermissionText permissaoTarefa2 = PermissionText.INSTANCE;
            Object[] args = new Object[]{num};
            failure = String.format(PermissionText.getText(this, "msg_audio_rotulo", R.string.msg_audio_rotulo), Arrays.copyOf(args, 1));
        } catch (Throwable throwable) {
            failure = ResultKt.createFailure(throwable);
        }
        // Used when formatting throws. For 12 seconds this gives "▶ Áudio · 12s".
        Object textoPlaySegundosFallback = "▶ Áudio · " + num + "s";
        return (String) (failure instanceof Result.Failure ? textoPlaySegundosFallback : failure);
    }

    /**
     * On API 31 and above the vibrator comes from `VibratorManager`; before that it is the
     * `Vibrator` system service. `-1` is `DEFAULT_AMPLITUDE`, and any failure is swallowed, so a
     * missing vibrator or permission does nothing.
     */
    public final void vibrar(final long milliseconds) {
        try {
            Vibrator vibrator;
            if (Build.VERSION.SDK_INT >= 31) {
                Object systemService = getSystemService(VibratorManager.class);
                if (systemService != null) {
                    vibrator = ((VibratorManager) systemService).getDefaultVibrator();
                } else {
                    vibrator = null;
                }
            } else {
                vibrator = getSystemService(Vibrator.class);
            }
            if (vibrator != null) {
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, -1));
            }
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
    }

    /**
     * Opens the typing dialog. The positive button hands the `EditText` to
     * `SendTextClickListener`; the negative button has no listener, so it only dismisses the
     * dialog.
     */
    public final void abrirEscrita(final String str) {
        EditText editText = new EditText(this);
        // A single-line text field that capitalises the start of each sentence.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setTextSize(18.0f);
        Context ctx = editText.getContext();
        Intrinsics.checkNotNullExpressionValue(ctx, "getContext(...)");
        editText.setTextColor((ctx.getResources().getConfiguration().uiMode & 48) == 32 ? -1511947 : -16051680);
        PermissionText permissaoTarefa = PermissionText.INSTANCE;
        editText.setHint(PermissionText.getText(this, "msg_dite", R.string.msg_dite));
        // Null or blank text is ignored, so the hint stays visible. Otherwise the text is filled
        // in with the cursor after its last character.
        if (str != null && !StringsKt.isBlank(str)) {
            editText.setText(str);
            editText.setSelection(str.length());
        }
        Object resultado;
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(PermissionText.getText(this, "msg_dite", R.string.msg_dite));
            dialogBuilder.setView(editText);
            String text = PermissionText.getText(this, "msg_enviar", R.string.msg_enviar);
            SendTextClickListener listener = new SendTextClickListener(this, editText);
            dialogBuilder.setPositiveButton(text, listener);
            dialogBuilder.setNegativeButton(PermissionText.getText(this, "saude_agora_nao", R.string.saude_agora_nao), null);
            AlertDialog dialogo = dialogBuilder.create();
            resultado = dialogo;
            dialogo.show();
        } catch (Throwable th) {
            resultado = ResultKt.createFailure(th);
        }
        // If building or showing the dialog throws, the child sees `msg_falhou` in the warning and
        // in a toast.
        if (resultado instanceof Result.Failure) {
            PermissionText permissaoTarefa2 = PermissionText.INSTANCE;
            mostrarAviso(PermissionText.getText(this, "msg_falhou", R.string.msg_falhou));
        }
    }

    /** A quick phrase opens the typing dialog already filled with it. */
    public final void aoReceberTexto(final String frase) {
        abrirEscrita(frase);
    }

    /** Dictated text goes to the typing dialog, so the child can fix it before sending. */
    public final void handleSpokenText(final String falado) {
        abrirEscrita(falado);
    }

    /**
     * With no recognizer (or from the keyboard button) the typing dialog opens, filled with the
     * given text when there is one.
     */
    public final void onSpeechFailed(final String texto) {
        abrirEscrita(texto);
    }

    /**
     * Shows the message both in the warning banner, made visible here, and in a short toast
     * (duration 0 is `LENGTH_SHORT`). The banner text stays until the next `atualizar` sets the
     * warning again.
     */
    public final void mostrarAviso(String str) {
        View view = this.aviso;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("aviso");
            view = null;
        }
        TextView textView = (TextView) view;
        textView.setText(str);
        textView.setVisibility(0);
        try {
            Toast toast = Toast.makeText(this, str, 0);
            toast.show();
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
    }

    /**
     * Returns at once when no recording is open. Otherwise it clears `gravador` and resets the
     * button label before stopping or cancelling, so a repeated call does nothing.
     */
    public final void terminarGravacao(final boolean mandar) {
        final GravadorAudio gravadorAudio = this.gravador;
        if (gravadorAudio == null) {
            return;
        }
        this.gravador = null;
        Button button = this.botaoGravar;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("botaoGravar");
            button = null;
        }
        PermissionText permissaoTarefa = PermissionText.INSTANCE;
        button.setText(PermissionText.getText(this, "msg_gravar", R.string.msg_gravar));
        // With `mandar` false the recording is discarded and nothing is sent.
        if (!mandar) {
            gravadorAudio.cancelar();
            return;
        }
        GravadorAudio.Resultado resultado = gravadorAudio.parar();
        // A null result from `parar` shows the `msg_curto` warning and sends nothing.
        if (resultado == null) {
            mostrarAviso(PermissionText.getText(this, "msg_curto", R.string.msg_curto));
            return;
        }
        vibrar(20L);
        // The send runs on the worker thread as `TaskRunner(this, 13, resultado)`, after a 20 ms
        // vibration.
        TaskRunner tarefa = new TaskRunner(this, 13, resultado);
        this.executor.execute(tarefa);
    }

}
