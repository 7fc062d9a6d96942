/*
 * Tests PairingActivity under Robolectric against a backend that each test starts and stops, with
 * ApiClient pointed at it through a system property. Each test launches the activity with the
 * launcher intent, types into codeInput, clicks pairButton and, when a request is involved, polls
 * with esperar until the result reaches the main thread. Results are read from AppPrefs and
 * RespStore, from the request bodies the backend records, and from the activity Robolectric
 * reports as started next. Stored preferences carry over between steps of one test, so the order
 * of writes decides which redirect is expected.
 */
package br.com.cymera.crianca.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.cymera.crianca.R;
import br.com.cymera.crianca.responsavel.LoginResponsavelActivity;
import br.com.cymera.crianca.responsavel.PainelActivity;
import br.com.cymera.crianca.responsavel.RespStore;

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
import org.robolectric.shadows.ShadowToast;

import prefs.AppPrefs;
import standin.BackendStandIn;

/**
 * The launcher: what a fresh install, a paired phone and a logged-in guardian see, and pairing
 * with the 6-digit code against the backend stand-in (right, empty, wrong, no network, refused).
 */
@RunWith(RobolectricTestRunner.class)
public class PairingActivityTest {
    private BackendStandIn server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = BackendStandIn.start(0);
        // The property is set before any activity launches, so every ApiClient call in the test
        // reaches this server.
        System.setProperty(ApiClient.BASE_PROPERTY, server.baseUrl());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Stopping the server and clearing the property keeps one test's address from reaching the
        // next test.
        server.stop();
        System.clearProperty(ApiClient.BASE_PROPERTY);
    }

    @Test
    public void lancadorMostraOPareamentoOuVaiDiretoParaHomeOuPainel() {
        PairingActivity tela = lancar();
        assertFalse(tela.isFinishing());
        assertTrue(tela.codeInput.isShown());
        assertTrue(tela.pairButton.isShown());
        assertEquals("000000", tela.codeInput.getHint().toString());
        assertEquals("PAREAR", tela.pairButton.getText().toString());
        // No started activity shows the launcher kept its own screen instead of redirecting.
        assertNull(shadowOf(tela).getNextStartedActivity());

        // The stored JWT stays for the rest of the test, so the next step has both a JWT and a
        // device token.
        new RespStore(app).setJwt("jwt-de-teste");
        assertEquals(PainelActivity.class.getName(), redireciona());

        // A paired phone goes home even with a guardian logged in.
        new AppPrefs(app).prefs.edit().putString(AppPrefs.DEVICE_TOKEN, server.novoDeviceToken()).commit();
        assertEquals(HomeActivity.class.getName(), redireciona());
    }

    @Test
    public void codigoCertoGuardaOTokenEAbreAHome() throws Exception {
        // The FCM token is stored before launch so the pairing request body can be checked for it.
        new AppPrefs(app).prefs.edit().putString("fcm_token", "fcm-123").commit();
        PairingActivity tela = lancar();
        tela.codeInput.setText("482913");
        tela.pairButton.performClick();
        // The activity finishes only after a successful pairing, so this wait covers the whole
        // network round trip.
        esperar("a HomeActivity", tela::isFinishing);

        Intent home = shadowOf(tela).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        AppPrefs prefs = new AppPrefs(app);
        assertTrue(prefs.isPaired());
        assertEquals("Ana Souza", prefs.prefs.getString("crianca_nome", null));
        JSONObject pedido = server.pedidos().get(0).getJSONObject("corpo");
        assertEquals("482913", pedido.getString("codigo"));
        assertEquals("android", pedido.getString("plataforma"));
        assertEquals("fcm-123", pedido.getString("fcm_token"));
        // O token guardado vale para as rotas da criança.
        assertEquals(200, ApiClient.post("checkin", new JSONObject().put("device_token", prefs.deviceToken())).http);

        // Starting HomeActivity with the intent it received, then the launcher again, shows the
        // pairing survives into a new launch.
        Robolectric.buildActivity(HomeActivity.class, home).setup();
        assertEquals(HomeActivity.class.getName(), redireciona());
    }

    @Test
    public void campoVazioECodigoErradoFicamNaTelaSemGuardarNada() throws Exception {
        PairingActivity tela = lancar();
        // With the field empty, the warning appears without waiting and no request is sent.
        tela.pairButton.performClick();
        avisou(tela, R.string.parear_digite);
        assertTrue(server.pedidos().isEmpty());

        tela.codeInput.setText("111111");
        tela.pairButton.performClick();
        esperarAviso(tela, R.string.parear_invalido);
        assertEquals(1, server.pedidos().size());
        // No FCM token was stored in this test, so the key is left out rather than sent empty.
        assertFalse(server.pedidos().get(0).getJSONObject("corpo").has("fcm_token"));
    }

    @Test
    public void semRedeERecusaDoServidorAvisamEDeixamTentarDeNovo() {
        // The backend answers the pairing with HTTP 500, which must show parear_falhou.
        server.setFalha("parear", 500);
        PairingActivity tela = lancar();
        tela.codeInput.setText("482913");
        tela.pairButton.performClick();
        esperarAviso(tela, R.string.parear_falhou);

        // Port 1 on loopback refuses the connection, so the same screen's retry must show
        // parear_sem_internet rather than the server error.
        System.setProperty(ApiClient.BASE_PROPERTY, "http://127.0.0.1:1/api/gk/");
        tela.pairButton.performClick();
        esperarAviso(tela, R.string.parear_sem_internet);
    }

    @Test
    public void souResponsavelAbreOLogin() {
        PairingActivity tela = lancar();
        // The link is found by its visible text because the test holds no field for it.
        TextView link = achar(tela.getWindow().getDecorView(), app.getString(R.string.resp_sou_responsavel));
        assertTrue(link.performClick());
        assertEquals(LoginResponsavelActivity.class.getName(),
                shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
        // The login opens on top, so the pairing screen stays.
        assertFalse(tela.isFinishing());
    }

    private PairingActivity lancar() {
        return Robolectric.buildActivity(PairingActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** Launches the launcher and returns the activity it opened instead of showing itself. */
    private String redireciona() {
        PairingActivity tela = lancar();
        assertTrue(tela.isFinishing());
        // A null codeInput shows the redirect happened before the form was set up.
        assertNull(tela.codeInput);
        return shadowOf(tela).getNextStartedActivity().getComponent().getClassName();
    }

    private void esperarAviso(PairingActivity tela, int texto) {
        // Both conditions must hold, so the wait ends only once the error is shown and the button
        // accepts another attempt.
        esperar("o aviso " + app.getString(texto), () -> tela.pairButton.isEnabled()
                && app.getString(texto).equals(String.valueOf(tela.codeInput.getError())));
        avisou(tela, texto);
    }

    /** The screen stays with its message, the button usable and nothing stored. */
    private void avisou(PairingActivity tela, int texto) {
        assertEquals(app.getString(texto), String.valueOf(tela.codeInput.getError()));
        // The same message must also be the latest toast.
        assertEquals(app.getString(texto), ShadowToast.getTextOfLatestToast());
        assertTrue(tela.pairButton.isEnabled());
        assertFalse(tela.isFinishing());
        assertFalse(new AppPrefs(app).isPaired());
        assertNull(new AppPrefs(app).prefs.getString("crianca_nome", null));
    }

    /**
     * Searches the view tree depth first and returns the first TextView whose text matches, or
     * null when none does.
     */
    private static TextView achar(View v, String texto) {
        if (v instanceof TextView && texto.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = achar(((ViewGroup) v).getChildAt(i), texto);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void esperar(String oque, BooleanSupplier condicao) {
        // Gives up after 15 seconds; each pass runs pending main-looper tasks, checks the
        // condition, then sleeps 20 ms so background threads can progress.
        long fim = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < fim) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("esperando " + oque);
    }
}
