/*
 * Robolectric drives the guardian's real activities against a local BackendStandIn HTTP server,
 * whose URL each test injects through the ApiClient.BASE_PROPERTY system property before any call.
 * Each test logs in, either through the login screen or directly through Sessao, then opens
 * PainelActivity. It checks what the panel shows, what login schedules (the foreground watch
 * service and one unique WorkManager job) and what Sair tears down. The helpers walk the decor
 * view tree to find text views and input fields by their text. esperar pumps the main looper while
 * background requests complete, and tearDown undoes the siren, the work and the property so
 * nothing leaks into the next test.
 */
package br.com.cymera.crianca.responsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.WorkInfo;

import br.com.cymera.crianca.R;
import br.com.cymera.crianca.ui.PairingActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import api.ApiClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.BackendStandIn;

/** The guardian's login screen, the panel it opens and Sair, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginPainelTest {
    /**
     * Unique work name of the watch job. It is counted after login and checked as cancelled after
     * Sair.
     */
    private static final String VIGIA = "gk_vigia_responsavel";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new server per test, started with 0; its real URL is read back with baseUrl().
     */
    private BackendStandIn server;

    @Before
    public void setUp() throws Exception {
        server = BackendStandIn.start(0);
        // Must be set before any ApiClient call so every request reaches this server and not the
        // configured base.
        System.setProperty(ApiClient.BASE_PROPERTY, server.baseUrl());
        // The login screen and the panel check connectivity before sending anything, so the shadow
        // network must report internet by default.
        comInternet(true);
    }

    @After
    public void tearDown() {
        // Silences any siren a test left running, so vibration state does not carry into the next
        // test.
        SireneResp.INSTANCE.parar(app);
        androidx.work.WorkManager.resetForTesting();
        server.stop();
        System.clearProperty(ApiClient.BASE_PROPERTY);
    }

    @Test
    public void souResponsavelEntraEAbreOPainel() throws Exception {
        // The flow starts on the pairing screen. Clicking the guardian label must start
        // LoginResponsavelActivity, and that recorded intent is replayed to build the login
        // screen.
        PairingActivity pareamento = Robolectric.buildActivity(PairingActivity.class).setup().get();
        porTexto(pareamento, app.getString(R.string.resp_sou_responsavel)).performClick();
        LoginResponsavelActivity login = abrir(LoginResponsavelActivity.class, proxima(pareamento, LoginResponsavelActivity.class));

        entrar(login, "maria@familia.example", "guardiao123");
        // The login request runs off the main thread, so the test waits until the screen finishes
        // itself, which it does on success.
        esperar("o login", login::isFinishing);

        // A successful login stores the session and name, creates the SOS notification channel,
        // starts the watch service, enqueues exactly one unique watch job and then opens the
        // panel.
        assertTrue(new RespStore(app).getLogado());
        assertEquals("Maria Souza", new RespStore(app).getNome());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(AvisosResp.CANAL_SOS));
        assertEquals(VigiaResponsavelService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, androidx.work.WorkManager.uniqueWorkInfosForTesting(VIGIA).size());
        proxima(login, PainelActivity.class);
    }

    @Test
    public void loginRecusadoFicaNaTela() throws Exception {
        // The panel opened while logged out sends to the login screen (finishing in onCreate, Android
        // goes straight to onDestroy).
        PainelActivity painel = Robolectric.buildActivity(PainelActivity.class).create().get();
        assertTrue(painel.isFinishing());
        // The redirect's recorded intent builds the login screen that the rest of the test works
        // on.
        LoginResponsavelActivity login = abrir(LoginResponsavelActivity.class, proxima(painel, LoginResponsavelActivity.class));

        entrar(login, "maria@familia.example", "");
        // An empty senha is caught on the screen with the fields notice.
        assertTrue(textos(login).contains(app.getString(R.string.resp_login_campos)));

        entrar(login, "maria@familia.example", "errada");
        esperar("senha invalida", () -> textos(login).contains(app.getString(R.string.resp_login_invalido)));
        // After a refusal the Entrar button is enabled again for another try.
        assertTrue(porTexto(login, app.getString(R.string.resp_entrar)).isEnabled());

        comInternet(false);
        int pedidos = server.pedidos().size();
        entrar(login, "maria@familia.example", "guardiao123");
        assertTrue(textos(login).contains(app.getString(R.string.resp_login_sem_internet)));
        // With no internet capability, the offline notice shows and the server's request count is
        // unchanged, so nothing was sent.
        assertEquals(pedidos, server.pedidos().size());

        // Network up but the server down: the same notice once the request fails.
        comInternet(true);
        server.stop();
        entrar(login, "maria@familia.example", "errada");
        esperar("a falha de rede", () -> textos(login).contains(app.getString(R.string.resp_login_sem_internet))
                && porTexto(login, app.getString(R.string.resp_entrar)).isEnabled());
        // None of the failures finishes the screen or marks the guardian as logged in.
        assertFalse(login.isFinishing());
        assertFalse(new RespStore(app).getLogado());
    }

    @Test
    public void painelMostraACriancaEOSosAberto() throws Exception {
        // Logs in through Sessao directly, skipping the UI. The server then receives a position
        // under a new device token and an open SOS with no coordinates.
        assertTrue(Sessao.INSTANCE.login(app, "maria@familia.example", "guardiao123").getOk());
        ApiClient.post("loc", new JSONObject().put("device_token", server.novoDeviceToken()).put("lat", -23.5).put("lng", -46.6));
        server.sosDaCrianca("botao", null, null);

        // A null intent lets Robolectric build the default launch intent.
        PainelActivity painel = abrir(PainelActivity.class, null);
        // The watch worker the panel schedules runs at once (its pulse sounds the alarm for the SOS).
        androidx.work.WorkManager.runPendingForTesting(15_000);
        // The "Atualizado às" stamp is used as the sign that the dashboard fetch has rendered.
        esperar("o painel atualizado", () -> textos(painel).stream().anyMatch(t -> t.startsWith("Atualizado às")));
        List<String> t = textos(painel);
        // Each string must equal the whole text of one visible view. The position line uses
        // Horario.curto of the current time because the location was posted moments earlier.
        for (String s : new String[]{"Ana Souza", app.getString(R.string.resp_sos_aberto), app.getString(R.string.resp_online),
                "Bateria: 82%", "Última posição: " + Horario.curto(System.currentTimeMillis()), "Alertas (1)"}) {
            assertTrue(s + " em " + t, t.contains(s));
        }

        // Permissions were asked once; what is missing is listed with its buttons.
        assertTrue(List.of(shadowOf(painel).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.RECEIVE_SMS));
        assertTrue(t.contains(app.getString(R.string.resp_pend_sms)) && t.contains(app.getString(R.string.resp_pend_notif)));
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.POST_NOTIFICATIONS);
        // Called directly, revisarPendencias re-checks the granted permissions, and the SMS
        // pending item disappears.
        painel.revisarPendencias();
        assertFalse(textos(painel).contains(app.getString(R.string.resp_pend_sms)));

        // Every minute while visible it fetches again; a newer position by SMS wins over the server's.
        long sms = System.currentTimeMillis() + 60_000;
        new RespStore(app).guardarPosicaoSms("101", new JSONObject().put("lat", -23.6).put("lng", -46.7).put("quando_ms", sms));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
        esperar("a posicao por SMS", () -> textos(painel).contains(app.getString(R.string.resp_filho_pos_sms, Horario.curto(sms))));

        // Clears the queue of started activities so each following proxima sees only the start
        // caused by its own click.
        shadowOf(app).clearNextStartedActivities();
        ((View) porTexto(painel, "Ana Souza").getParent()).performClick();
        assertEquals("101", proxima(painel, FilhoActivity.class).getStringExtra("crianca_id"));
        porTexto(painel, "Alertas (1)").performClick();
        proxima(painel, AlertasActivity.class);
        porTexto(painel, app.getString(R.string.resp_mensagens)).performClick();
        proxima(painel, MensagensRespActivity.class);
    }

    @Test
    public void painelDizQuandoEstaSemRedeOuComSessaoVencida() throws Exception {
        assertTrue(Sessao.INSTANCE.login(app, "maria@familia.example", "guardiao123").getOk());
        comInternet(false);
        // Logged in, but the network reports no internet, so the panel has never fetched and shows
        // the never-updated offline notice.
        org.robolectric.android.controller.ActivityController<PainelActivity> tela = Robolectric.buildActivity(PainelActivity.class).setup();
        PainelActivity painel = tela.get();
        assertTrue(textos(painel).contains(app.getString(R.string.resp_painel_sem_internet_nunca)));

        // Session refused and the stored senha no longer valid: it says so.
        comInternet(true);
        server.expirarSessoes();
        // With sessions expired and the stored senha changed, both the renewal and the re-login
        // fail. The pause/resume cycle makes the panel fetch again and meet that failure.
        new RespStore(app).setSenha("trocada");
        tela.pause().resume();
        esperar("a sessao vencida", () -> textos(painel).contains(app.getString(R.string.resp_painel_sessao)));
    }

    @Test
    public void sairParaTudoEVoltaAoPareamento() throws Exception {
        assertTrue(Sessao.INSTANCE.login(app, "maria@familia.example", "guardiao123").getOk());
        PainelActivity painel = abrir(PainelActivity.class, null);
        androidx.work.WorkManager.runPendingForTesting(15_000);
        esperar("o painel", () -> textos(painel).contains("Ana Souza"));
        AudioManager am = app.getSystemService(AudioManager.class);
        // Sets a known alarm volume before the siren plays, so the test can check that Sair leaves
        // it at 2.
        am.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        SireneResp.INSTANCE.tocar(app);
        Vibrator vib = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vib).isVibrating());

        // Sair must stop the watch service, cancel the unique job without removing it, silence the
        // siren and clear the login and the children list. It must then return to pairing with
        // CLEAR_TASK, so no logged-in screen stays in the task.
        porTexto(painel, app.getString(R.string.resp_sair)).performClick();
        assertEquals(VigiaResponsavelService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        List<WorkInfo> vigia = androidx.work.WorkManager.uniqueWorkInfosForTesting(VIGIA);
        assertEquals(1, vigia.size());
        assertEquals(WorkInfo.State.CANCELLED, vigia.get(0).getState());
        assertFalse(shadowOf(vib).isVibrating());
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_ALARM));
        assertFalse(new RespStore(app).getLogado());
        assertTrue(new RespStore(app).filhos().isEmpty());
        Intent volta = proxima(painel, PairingActivity.class);
        assertTrue((volta.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(painel.isFinishing());
    }

    // ---- helpers -------------------------------------------------------------------------------

    private <T extends Activity> T abrir(Class<T> tela, Intent intent) {
        // setup() runs the full create, start, resume and visible lifecycle.
        return Robolectric.buildActivity(tela, intent).setup().get();
    }

    /** The activity started next by {@code de}, checked to be {@code tela}. */
    private static Intent proxima(Activity de, Class<?> tela) {
        // Takes the next entry from the shadow's queue of started activities, so successive calls
        // check successive starts.
        Intent i = shadowOf(de).getNextStartedActivity();
        assertNotNull("nada aberto; esperava " + tela.getSimpleName(), i);
        assertEquals(tela.getName(), i.getComponent().getClassName());
        return i;
    }

    private void entrar(LoginResponsavelActivity login, String email, String senha) {
        // Relies on the layout order: the first EditText is the e-mail and the second is the
        // senha.
        List<EditText> campos = new ArrayList<>();
        juntar(login.getWindow().getDecorView(), null, campos);
        campos.get(0).setText(email);
        campos.get(1).setText(senha);
        porTexto(login, app.getString(R.string.resp_entrar)).performClick();
        // Idling runs the click handler and any local validation. Replies from background requests
        // still need esperar.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Replaces the active network's capabilities with an empty set and adds
     * NET_CAPABILITY_INTERNET only when sim is true. False therefore reports a network without
     * internet, not a missing network.
     */
    private void comInternet(boolean sim) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        if (sim) shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    /**
     * Matches the whole text exactly, hidden views included. When no view matches, the test fails
     * instead of returning null.
     */
    private static TextView porTexto(Activity a, String texto) {
        List<TextView> tvs = new ArrayList<>();
        juntar(a.getWindow().getDecorView(), tvs, null);
        for (TextView tv : tvs) if (texto.equals(tv.getText().toString())) return tv;
        fail("sem \"" + texto + "\" na tela");
        return null;
    }

    /**
     * Unlike porTexto, keeps only views where isShown is true, so text inside a hidden parent does
     * not count.
     */
    private static List<String> textos(Activity a) {
        List<TextView> tvs = new ArrayList<>();
        juntar(a.getWindow().getDecorView(), tvs, null);
        List<String> out = new ArrayList<>();
        for (TextView tv : tvs) if (tv.isShown()) out.add(tv.getText().toString());
        return out;
    }

    /**
     * Depth-first walk. An EditText is also a TextView, so it lands in both lists when both are
     * given, and a null list skips that kind of view.
     */
    private static void juntar(View v, List<TextView> tvs, List<EditText> campos) {
        if (v instanceof EditText && campos != null) campos.add((EditText) v);
        if (v instanceof TextView && tvs != null) tvs.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) juntar(((ViewGroup) v).getChildAt(i), tvs, campos);
        }
    }

    /** Runs the main looper until the condition holds; the requests run on Dispatchers.IO. */
    private static void esperar(String oque, BooleanSupplier condicao) throws InterruptedException {
        // Polls every 25 ms for up to 15 s of wall time, idling the main looper each turn so
        // results posted back from background threads are delivered. On timeout it fails with oque
        // in the message.
        long fim = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < fim) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("esperando " + oque);
    }
}
