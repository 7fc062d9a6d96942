/*
 * Builds the child's home screen in code and runs the SOS flow from it. onCreate lays out one
 * vertical column inside a ScrollView and wires each control to a HomeClickListener, HomeAction or
 * HomeResultHandler kind number. It then starts a background startup report, schedules the update
 * check, starts the location service and asks for phone permissions. showSosSending and
 * resetSosButton move the SosButton between sending and idle. The views and countdown fields they
 * touch are public, so the objects constructed with this can reach them. permissionLauncher is the
 * single permission request, its result rebuilds the health list, and pedidoPendente chains
 * foreground location on to background location. onResume re-syncs the alarm bar with SirenePanico
 * and refreshes the health list.
 */
package br.com.cymera.crianca.ui;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.listeners.ScreenCallback;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.health.HealthReporter;
import app.listeners.ButtonState;
import app.listeners.ChatTheme;
import app.listeners.ConfirmDialogListener;
import app.listeners.HomeAction;
import app.listeners.HomeClickListener;
import app.listeners.HomeDelayedTask;
import app.listeners.HomeResultHandler;
import app.listeners.Pendencia;
import app.listeners.SosButton;

import br.com.cymera.crianca.R;
import br.com.cymera.crianca.location.LocationForegroundService;
import br.com.cymera.crianca.responsavel.ActivityWindowFlags;
import br.com.cymera.crianca.responsavel.MultiActionSupplier;
import br.com.cymera.crianca.sos.SirenePanico;
import br.com.cymera.crianca.sos.SosPanico;
import br.com.cymera.crianca.update.AtualizadorWorker;

import callbacks.Action;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import saude.ItemSaude;

import texts.PermissionText;

import java.util.ArrayList;
import java.util.List;

/**
 * Tela inicial da criança (aparelho pareado): botão de SOS com contagem, "Estou bem", ligar,
 * WhatsApp, mensagens, barra do alarme com silenciar, a linha de resposta rápida e a lista do que
 * falta configurar (saúde). Ao abrir reporta versão e saúde e agenda a checagem de atualização.
 */
public final class HomeActivity extends AppCompatActivity {

    /**
     * Created in onCreate. showSosSending sets its public state, label, subtitle, progress,
     * startAngle and resetAnimator fields directly.
     */
    public SosButton botao;
    public TextView statusTitulo;
    /** The line under the title: call to action, countdown, sending and the SOS result. */
    public TextView chamada;
    /**
     * Starts hidden. showSosSending and resetSosButton hide it again.
     */
    public View cancelar;
    /** Shown while the siren of an SOS may be playing; its button silences it. */
    public View barraAlerta;
    /**
     * The check-in button, wired to HomeClickListener kind 4.
     */
    public View botaoTudoBem;
    /**
     * Starts hidden; showQuickReply reveals it with the answer text.
     */
    public TextView quickReplyView;

    /** The running SOS countdown, null when none runs. */
    public CountDownTimer countDownTimer;
    /** Length of the SOS countdown: a tap during it sends at once, cancel stops it. */
    public long sosDelayMs = 3000L;
    /** A check-in is on its way; HomeClickListener 4 refuses another meanwhile. */
    public boolean pendingFlag;
    /**
     * Background location was asked for while foreground location was still missing: the
     * permission result goes on to background location (MultiActionSupplier kind 1).
     */
    public boolean pedidoPendente;
    /** The phone permissions were already asked once on this screen. */
    public boolean permissionsChecked;
    /** The reference of the last SOS, handed to the WhatsApp text. */
    public String pendingText;

    /** Every permission request of the screen; the result refreshes the health list. */
    public final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // The flag is read and cleared first, so whichever result comes back consumes it
                // exactly once. A denied foreground request leaves it cleared and goes no further.
                boolean seguir = pedidoPendente;
                pedidoPendente = false;
                refreshHealthStatus();
                // Goes on to background location only if the foreground request actually granted
                // fine location.
                if (seguir && HealthReporter.INSTANCE.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION")) {
                    new MultiActionSupplier(this, 1, ItemSaude.LOCALIZACAO_2O_PLANO).invoke();
                }
            });

    /**
     * Null until onCreate assigns it; refreshHealthStatus returns early while it is null.
     */
    private LinearLayout listaSaude;
    /**
     * A single instance is kept, so showQuickReply can remove the pending hide before it posts a
     * new one.
     */
    private final Runnable ocultarResposta = new HomeDelayedTask(this, 2);

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        PermissionText.criarCanais(this);

        // converte dp em pixels
        HomeResultHandler dp = new HomeResultHandler(this, 0);
        int p = ((Number) dp.invoke(20.0F)).intValue();
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        // p gives 20 dp on the sides and bottom; the top gets 32 dp.
        col.setPadding(p, ((Number) dp.invoke(32.0F)).intValue(), p, p);

        statusTitulo = new TextView(this);
        statusTitulo.setText(PermissionText.resolve(this, "estado_protegido_titulo", R.string.estado_protegido_titulo));
        statusTitulo.setTextSize(24);
        statusTitulo.setGravity(Gravity.CENTER);
        statusTitulo.setTypeface(statusTitulo.getTypeface(), Typeface.BOLD);
        statusTitulo.setTextColor(ChatTheme.getTextPrimaryColor(this));
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, as everywhere on this screen.
        col.addView(statusTitulo, new LinearLayout.LayoutParams(-1, -2));

        chamada = new TextView(this);
        chamada.setText(PermissionText.resolve(this, "sos_chamada", R.string.sos_chamada));
        chamada.setTextSize(17);
        chamada.setGravity(Gravity.CENTER);
        chamada.setTextColor(ChatTheme.getHintTextColor(this));
        chamada.setPadding(0, ((Number) dp.invoke(6.0F)).intValue(), 0, 0);
        col.addView(chamada, new LinearLayout.LayoutParams(-1, -2));

        botao = new SosButton(this);
        botao.setIdle(PermissionText.resolve(this, "sos_rotulo", R.string.sos_rotulo),
                PermissionText.resolve(this, "sos_sub", R.string.sos_sub));
        botao.setAoTocar(new HomeAction(this, 6));
        // A tap runs HomeAction kind 6, and the button gets a fixed 300 dp height.
        col.addView(botao, new LinearLayout.LayoutParams(-1, ((Number) dp.invoke(300.0F)).intValue()));

        Button cancel = botaoDaTela(PermissionText.resolve(this, "home_cancelar", R.string.home_cancelar),
                ChatTheme.getHintTextColor(this), new HomeClickListener(this, 0));
        // Kept in the field cancelar, so showSosSending and resetSosButton can hide it again.
        cancel.setVisibility(View.GONE);
        cancelar = cancel;
        col.addView(cancel, linha(dp, 0.0F));

        LinearLayout alerta = new LinearLayout(this);
        alerta.setOrientation(LinearLayout.HORIZONTAL);
        alerta.setGravity(Gravity.CENTER_VERTICAL);
        alerta.setBackgroundColor(0xFFA81E1E);
        // The alarm bar keeps the 20 dp screen padding on the left but only 8 dp on the top, right
        // and bottom.
        alerta.setPadding(p, ((Number) dp.invoke(8.0F)).intValue(), ((Number) dp.invoke(8.0F)).intValue(),
                ((Number) dp.invoke(8.0F)).intValue());
        TextView alertaTexto = new TextView(this);
        alertaTexto.setText(PermissionText.resolve(this, "home_alerta", R.string.home_alerta));
        alertaTexto.setTextColor(0xFFFFFFFF);
        alertaTexto.setTextSize(16);
        // Zero width with weight 1 lets the text take all the space the silence button leaves.
        alerta.addView(alertaTexto, new LinearLayout.LayoutParams(0, -2, 1.0F));
        Button silenciar = new Button(this);
        silenciar.setText(PermissionText.resolve(this, "home_silenciar", R.string.home_silenciar));
        silenciar.setAllCaps(false);
        silenciar.setOnClickListener(new HomeClickListener(this, 1));
        alerta.addView(silenciar, new LinearLayout.LayoutParams(-2, -2));
        // Hidden until showSosSending runs, or onResume finds the siren playing.
        alerta.setVisibility(View.GONE);
        barraAlerta = alerta;
        col.addView(alerta, linha(dp, 8.0F));

        quickReplyView = new TextView(this);
        quickReplyView.setTextSize(16);
        quickReplyView.setGravity(Gravity.CENTER);
        quickReplyView.setTextColor(ChatTheme.getTextPrimaryColor(this));
        quickReplyView.setVisibility(View.GONE);
        col.addView(quickReplyView, linha(dp, 8.0F));

        botaoTudoBem = botaoDaTela(PermissionText.resolve(this, "home_tudo_bem", R.string.home_tudo_bem),
                ChatTheme.getAccentColor(this), new HomeClickListener(this, 4));
        col.addView(botaoTudoBem, linha(dp, 12.0F));

        LinearLayout contatos = new LinearLayout(this);
        contatos.setOrientation(LinearLayout.HORIZONTAL);
        Button ligar = botaoDaTela(PermissionText.resolve(this, "home_ligar", R.string.home_ligar),
                0xFF1D4ED8, new HomeClickListener(this, 3));
        // The call and WhatsApp buttons split the row equally by weight, with 5 dp on each side of
        // the gap, 10 dp in all.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1.0F);
        lp.rightMargin = ((Number) dp.invoke(5.0F)).intValue();
        contatos.addView(ligar, lp);
        Button whats = botaoDaTela(PermissionText.resolve(this, "home_whatsapp", R.string.home_whatsapp),
                0xFF128C7E, new HomeClickListener(this, 2));
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(0, -2, 1.0F);
        wp.leftMargin = ((Number) dp.invoke(5.0F)).intValue();
        contatos.addView(whats, wp);
        col.addView(contatos, linha(dp, 10.0F));

        col.addView(botaoDaTela(PermissionText.resolve(this, "home_mensagens", R.string.home_mensagens),
                0xFF6D28D9, new HomeClickListener(this, 5)), linha(dp, 10.0F));

        listaSaude = new LinearLayout(this);
        listaSaude.setOrientation(LinearLayout.VERTICAL);
        // Hidden until refreshHealthStatus finds something pending.
        listaSaude.setVisibility(View.GONE);
        col.addView(listaSaude, linha(dp, 18.0F));

        TextView foot = new TextView(this);
        foot.setText(PermissionText.resolve(this, "home_rodape", R.string.home_rodape));
        foot.setTextSize(12);
        foot.setGravity(Gravity.CENTER);
        foot.setTextColor(ChatTheme.getHintTextColor(this));
        col.addView(foot, linha(dp, 20.0F));

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        // A fixed dark background at night and a light one by day, behind the whole scrollable
        // column.
        sv.setBackgroundColor(ChatTheme.isNightMode(this) ? 0xFF0B1220 : 0xFFF8FAFC);
        sv.addView(col, new FrameLayout.LayoutParams(-1, -2));
        ViewCompat.setOnApplyWindowInsetsListener(sv, new ScreenCallback(20));
        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(!ChatTheme.isNightMode(this));
        setContentView(sv);

        // O que o app da criança roda ao abrir: versão e saúde ao servidor (rede, fora da thread
        // principal) e o agendamento da checagem de atualização.
        Thread inicio = new Thread(() -> HealthReporter.INSTANCE.reportStartup(getApplicationContext()), "gk-home-inicio");
        // Marked daemon, so the startup report never keeps the runtime from exiting. The report's
        // network work stays off the main thread.
        inicio.setDaemon(true);
        inicio.start();
        AtualizadorWorker.agendar(this);
        LocationForegroundService.Companion.iniciar(this);
        // Runs on every onCreate, including recreation, because permissionsChecked is false again
        // in each new instance.
        requestPhonePermissions();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The alarm bar follows the siren, which may have been started by the ACTION_SOS broadcast.
        if (SirenePanico.INSTANCE.getTocando()) {
            // Only made visible here; this method never hides it.
            barraAlerta.setVisibility(View.VISIBLE);
        }
        // Also runs after returning from a settings screen or a system dialog, where a permission
        // may have changed.
        refreshHealthStatus();
    }

    @Override
    public void onDestroy() {
        // The countdown and the button animation are cancelled before teardown, so neither one
        // keeps touching views of a destroyed screen.
        CountDownTimer timer = countDownTimer;
        if (timer != null) timer.cancel();
        countDownTimer = null;
        botao.cancelResetAnimation();
        super.onDestroy();
    }

    /** A big rounded button of this screen. */
    private Button botaoDaTela(String texto, int cor, View.OnClickListener aoClicar) {
        Button bt = new Button(this);
        bt.setText(texto);
        bt.setTextSize(18);
        bt.setAllCaps(false);
        bt.setTextColor(0xFFFFFFFF);
        bt.setStateListAnimator(null);
        bt.setMinHeight(ChatTheme.dpToPx(this, 56.0F));
        bt.setBackground(ChatTheme.createBubbleDrawable(this, cor, cor, 14.0F));
        bt.setOnClickListener(aoClicar);
        return bt;
    }

    /**
     * Full width and wrap height, with the given top margin converted from dp by the same handler
     * that onCreate uses.
     */
    private static LinearLayout.LayoutParams linha(HomeResultHandler dp, float topo) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = ((Number) dp.invoke(topo)).intValue();
        return lp;
    }

    /**
     * The countdown ended or the button was tapped during it: the button spins while SosPanico
     * sends, the screen stays on over the lock screen while the siren plays (until silenced by
     * the alarm bar), and HomeResultHandler kind 2 shows the result.
     */
    public final void showSosSending() {
        cancelar.setVisibility(View.GONE);
        vibrateOnce(60L);
        String rotulo = PermissionText.resolve(this, "sos_rotulo", R.string.sos_rotulo);
        String enviando = PermissionText.resolve(this, "sos_enviando", R.string.sos_enviando);
        // The button's current animation is cancelled through the button before resetAnimator is
        // overwritten by the spinner below.
        botao.cancelResetAnimation();
        botao.state = ButtonState.ENVIANDO;
        botao.label = rotulo;
        botao.subtitle = enviando;
        botao.progress = 0.0f;
        botao.setContentDescription(rotulo + ". " + enviando);
        // One full turn per second, repeating until cancelled. Each frame writes startAngle and
        // redraws, so halfway through a turn startAngle is 180.
        ValueAnimator giro = ValueAnimator.ofFloat(0.0f, 360.0f);
        giro.setDuration(1000L);
        giro.setRepeatCount(ValueAnimator.INFINITE);
        giro.setInterpolator(new LinearInterpolator());
        giro.addUpdateListener(animation -> {
            botao.startAngle = (float) animation.getAnimatedValue();
            botao.invalidate();
        });
        botao.resetAnimator = giro;
        giro.start();
        botao.invalidate();
        chamada.setText(enviando);
        try {
            // HomeClickListener kind 1 clears it with the siren.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The lock-screen helpers are called only from API 27, where the Activity methods for
            // showing over the lock screen and turning the screen on exist.
            if (Build.VERSION.SDK_INT >= 27) {
                ActivityWindowFlags.showHomeOverLock(this);
                ActivityWindowFlags.turnHomeScreenOn(this);
            }
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
        // The alarm bar is shown before disparar, so silencing is available as soon as sending
        // starts. The trigger is tagged with the source botao.
        barraAlerta.setVisibility(View.VISIBLE);
        SosPanico.INSTANCE.disparar(this, "botao", new HomeResultHandler(this, 2));
    }

    /** Shows a short answer under the button; it hides itself after 5 s (HomeDelayedTask 2). */
    public final void showQuickReply(String text) {
        TextView view = quickReplyView;
        // Returns without doing anything if onCreate has not yet built the view.
        if (view == null) return;
        view.setText(text);
        view.setVisibility(View.VISIBLE);
        // Removing the pending hide first restarts the delay. A second reply within 5 s therefore
        // stays its full time instead of vanishing on the first reply's timer.
        view.removeCallbacks(ocultarResposta);
        view.postDelayed(ocultarResposta, 5000L);
    }

    /** The cancel button: stops the countdown and puts the button back to idle. */
    public final void resetSosButton(boolean vibrar) {
        // With no countdown running, the timer is null and only the views are reset.
        CountDownTimer timer = countDownTimer;
        if (timer != null) timer.cancel();
        countDownTimer = null;
        // vibrar lets callers reset silently. When asked for, it gives a 20 ms tick, shorter than
        // the 60 ms pulse at send.
        if (vibrar) vibrateOnce(20L);
        cancelar.setVisibility(View.GONE);
        chamada.setText(PermissionText.resolve(this, "sos_chamada", R.string.sos_chamada));
        botao.setIdle(PermissionText.resolve(this, "sos_rotulo", R.string.sos_rotulo),
                PermissionText.resolve(this, "sos_sub", R.string.sos_sub));
    }

    /**
     * Lists what HealthReporter.collectStatus finds missing, each row with the action that
     * explains it and opens the settings screen or the permission request.
     */
    public final void refreshHealthStatus() {
        LinearLayout lista = listaSaude;
        if (lista == null) return;
        // Rows are rebuilt from scratch each time, so repeated calls from onResume and from the
        // permission result never duplicate them.
        lista.removeAllViews();
        List<ItemSaude> itens;
        try {
            itens = ItemSaude.pendentes(HealthReporter.INSTANCE.collectStatus(this));
        } catch (Throwable th) {
            ResultKt.createFailure(th);
            itens = new ArrayList<>();
        }
        lista.setVisibility(itens.isEmpty() ? View.GONE : View.VISIBLE);
        if (itens.isEmpty()) return;
        TextView titulo = new TextView(this);
        titulo.setText(PermissionText.resolve(this, "saude_pendencias", R.string.saude_pendencias));
        titulo.setTextSize(16);
        titulo.setTypeface(titulo.getTypeface(), Typeface.BOLD);
        titulo.setTextColor(ChatTheme.getTextPrimaryColor(this));
        lista.addView(titulo, new LinearLayout.LayoutParams(-1, -2));
        String rotulo = PermissionText.resolve(this, "saude_resolver", R.string.saude_resolver);
        for (ItemSaude item : itens) {
            // Background location first explains itself on Android 11+, where only the settings
            // screen grants it.
            Function0 acao = item == ItemSaude.LOCALIZACAO_2O_PLANO
                    ? new MultiActionSupplier(this, 1, item)
                    : () -> {
                        tratarItemSaude(item);
                        return Unit.INSTANCE;
                    };
            // The title and explanation keys are item.chave plus a suffix, with item.titulo and
            // item.explica passed as the resources to resolve.
            Pendencia pendencia = new Pendencia(PermissionText.resolve(this, item.chave + "_titulo", item.titulo),
                    PermissionText.resolve(this, item.chave + "_explica", item.explica), rotulo, acao);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // The content description joins the title and the explanation, so a screen reader
            // hears the explanation that the row does not show.
            row.setContentDescription(pendencia.titulo + ". " + pendencia.corpo);
            TextView nome = new TextView(this);
            nome.setText(pendencia.titulo);
            nome.setTextSize(15);
            nome.setTextColor(ChatTheme.getTextPrimaryColor(this));
            row.addView(nome, new LinearLayout.LayoutParams(0, -2, 1.0F));
            Button resolver = new Button(this);
            resolver.setText(pendencia.rotulo);
            resolver.setAllCaps(false);
            // Each button captures its own pendencia, so it runs that row's action.
            resolver.setOnClickListener(v -> pendencia.acao.invoke());
            row.addView(resolver, new LinearLayout.LayoutParams(-2, -2));
            lista.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    /** Runs the item's HomeAction; background location asks foreground location first. */
    public final void tratarItemSaude(ItemSaude item) {
        // Background location is handled here and never reaches HomeAction.
        if (item == ItemSaude.LOCALIZACAO_2O_PLANO) {
            if (!HealthReporter.INSTANCE.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION")) {
                // Set before the request, so the launcher callback goes on to background location
                // once fine location is granted.
                pedidoPendente = true;
                requestLocationPermissions();
            } else if (Build.VERSION.SDK_INT >= 29) {
                try {
                    permissionLauncher.launch(new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"});
                } catch (Throwable th) {
                    ResultKt.createFailure(th);
                }
            }
            return;
        }
        // item.acao is the kind number handed to HomeAction.
        new HomeAction(this, item.acao).run();
    }

    /** The explanation before a settings screen or request; "next" runs on the positive button. */
    public final void showHealthDialog(String title, String body, Action next) {
        try {
            // The negative button has no listener, so it only dismisses the dialog. A failure to
            // show the dialog is swallowed.
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(body)
                    .setPositiveButton(PermissionText.resolve(this, "saude_resolver", R.string.saude_resolver),
                            new ConfirmDialogListener(this, next::run))
                    .setNegativeButton(PermissionText.resolve(this, "saude_agora_nao", R.string.saude_agora_nao), null)
                    .show();
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
    }

    /** Asks, once per screen unless reset, the phone and SMS permissions the SOS uses. */
    public final void requestPhonePermissions() {
        if (permissionsChecked) return;
        // Set before checking, so even when everything is already granted, or the launch fails,
        // this instance makes no second attempt.
        permissionsChecked = true;
        ArrayList<String> faltando = new ArrayList<>();
        for (String perm : new String[]{"android.permission.CALL_PHONE", "android.permission.SEND_SMS",
                "android.permission.READ_PHONE_STATE", "android.permission.ANSWER_PHONE_CALLS",
                "android.permission.READ_PHONE_NUMBERS", "android.permission.READ_CALL_LOG",
                "android.permission.RECEIVE_SMS"}) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) faltando.add(perm);
        }
        // Only the missing permissions are requested. With none missing there is no prompt and no
        // launcher result.
        if (faltando.isEmpty()) return;
        try {
            permissionLauncher.launch(faltando.toArray(new String[0]));
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
    }

    /** Foreground location; on Android 10 the background one goes in the same request. */
    public final void requestLocationPermissions() {
        ArrayList<String> perms = new ArrayList<>();
        perms.add("android.permission.ACCESS_FINE_LOCATION");
        perms.add("android.permission.ACCESS_COARSE_LOCATION");
        // From API 30 it is left out, because there background location must come in a later,
        // separate request, which tratarItemSaude makes once fine location is held.
        if (Build.VERSION.SDK_INT == 29) perms.add("android.permission.ACCESS_BACKGROUND_LOCATION");
        try {
            permissionLauncher.launch(perms.toArray(new String[0]));
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
    }

    /**
     * Opens this app's details page in system settings, identified by a package: URI. A missing
     * settings screen is swallowed.
     */
    public final void openAppSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null)));
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
    }

    /**
     * DEFAULT_AMPLITUDE leaves the strength to the device. Any failure is dropped, so a vibration
     * never interrupts the SOS or cancel flow.
     */
    public final void vibrateOnce(long ms) {
        try {
            Vibrator vibrator = getVibrator();
            if (vibrator != null) {
                vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
    }

    public final Vibrator getVibrator() {
        // From API 31 the default vibrator comes from VibratorManager; before that it is the
        // Vibrator service itself. Either one may be null, which vibrateOnce checks.
        if (Build.VERSION.SDK_INT >= 31) {
            VibratorManager manager = getSystemService(VibratorManager.class);
            return manager == null ? null : manager.getDefaultVibrator();
        }
        return getSystemService(Vibrator.class);
    }
}
