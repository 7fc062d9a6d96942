/*
 * Drives the paired child's HomeActivity under Robolectric against a local test server started for
 * each test. setUp pairs through the API, stores the token and the child's name in AppPrefs,
 * launches the screen and waits until its start-up health report has stored two SOS contacts. Each
 * test clicks views found by their visible text and then polls with esperar, which keeps idling
 * the main looper so that replies coming back from background work get run. Assertions read what
 * the server recorded (checkins, pedidos, relatosSaude) and Robolectric shadow state such as
 * permissions, telephony, location, started intents and dialogs.
 */
package br.com.cymera.crianca.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import app.health.HealthReporter;

import br.com.cymera.crianca.R;
import br.com.cymera.crianca.location.LocationForegroundService;
import br.com.cymera.crianca.sos.ContatosSos;
import br.com.cymera.crianca.sos.ShadowSmsComChip;
import br.com.cymera.crianca.sos.SirenePanico;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import api.ApiClient;
import api.ApiResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import prefs.AppPrefs;
import standin.BackendStandIn;

/**
 * The child's home screen of a paired phone against the backend stand-in: "Estou bem", call,
 * WhatsApp, messages, the health checklist and silencing the siren after an SOS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSmsComChip.class)
public class HomeActivityTest {
    private BackendStandIn server;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<HomeActivity> controller;
    private HomeActivity tela;

    /** Paired as PairingActivity pairs; the screen's start-up health report brings the contacts. */
    @Before
    public void setUp() throws Exception {
        server = BackendStandIn.start(0);
        // ApiClient takes its base URL from this JVM-wide property, so it must be set before
        // pairing and before the screen sends its first report.
        System.setProperty(ApiClient.BASE_PROPERTY, server.baseUrl());
        ApiResponse par = ApiClient.post("parear", new JSONObject().put("codigo", "482913"));
        // commit writes synchronously, so the token is stored before the activity is built and
        // reads it.
        new AppPrefs(app).prefs.edit().putString(AppPrefs.DEVICE_TOKEN, par.json.getString("device_token"))
                .putString("crianca_nome", par.json.getString("crianca_nome")).commit();
        // ENVIADOS is static and survives between tests, so it is emptied before this screen can
        // send anything.
        ShadowSmsComChip.ENVIADOS.clear();
        controller = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
        tela = controller.get();
        // Every test therefore starts with both contacts stored, and the call, SMS and WhatsApp
        // tests all expect the first of them.
        esperar("os contatos do saude", () -> ContatosSos.INSTANCE.ler(app).size() == 2);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
        // The property is global to the JVM, so it is cleared after the server stops so that
        // nothing later points at a dead port.
        System.clearProperty(ApiClient.BASE_PROPERTY);
    }

    @Test
    public void estouBemChegaAoServidorComAPosicaoUmaVezSo() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tela.botaoTudoBem.performClick();
        tela.botaoTudoBem.performClick(); // a second tap while it is on its way sends nothing
        // The status stays on "sending" because no location fix exists yet; the check-in is posted
        // only once the fix below arrives.
        assertEquals(app.getString(R.string.checkin_enviando), texto(tela.quickReplyView));
        shadowOf(lm).simulateLocation(fix(-23.5, -46.6));
        esperar("checkin_ok", () -> app.getString(R.string.checkin_ok).equals(texto(tela.quickReplyView)));
        // The button comes back enabled after success, and the server holds exactly one check-in,
        // which proves the second tap was dropped.
        assertTrue(tela.botaoTudoBem.isEnabled());
        List<JSONObject> checkins = server.checkins();
        assertEquals(1, checkins.size());
        assertEquals(-23.5, checkins.get(0).getDouble("lat"), 1e-9);
        assertEquals(-46.6, checkins.get(0).getDouble("lng"), 1e-9);
    }

    @Test
    public void estouBemMostraFalhaSmsOuFila() throws Exception {
        // A ready SIM plus SEND_SMS are what allow the SMS fallback in the second step.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        server.setFalha("checkin", 400);
        // A 400 from the server is shown as a plain failure and does not trigger SMS, so a
        // rejection is handled differently from an unreachable server.
        estouBem(R.string.checkin_falhou);
        // Pointing the client at a port where the connection fails makes the screen fall back to
        // an SMS to the first contact.
        System.setProperty(ApiClient.BASE_PROPERTY, "http://127.0.0.1:1/api/gk/");
        estouBem(R.string.checkin_sms);
        assertEquals("+5511987650002", ShadowSmsComChip.ENVIADOS.get(0).getDestinationAddress());
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        // With SEND_SMS denied the check-in is queued instead, and the count staying at 1 proves
        // no second SMS went out.
        estouBem(R.string.checkin_fila);
        assertEquals(1, ShadowSmsComChip.ENVIADOS.size());
    }

    @Test
    public void ligarChamaOPrimeiroContato() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        botao(R.string.home_ligar).performClick();
        // The status names the first contact as soon as the button is clicked, while the call
        // itself is placed asynchronously, so the next line polls the TelecomManager shadow.
        assertEquals(app.getString(R.string.ligar_ligando, "Maria"), texto(tela.quickReplyView));
        esperar("a chamada", () -> !shadowOf(app.getSystemService(TelecomManager.class)).getAllOutgoingCalls().isEmpty());
        assertEquals(Uri.fromParts("tel", "+5511987650002", null),
                shadowOf(app.getSystemService(TelecomManager.class)).getAllOutgoingCalls().get(0).address);
    }

    @Test
    public void ligarSemPermissaoPedeESemContatoAvisa() throws Exception {
        // The earlier request is kept so that assertNotSame proves this click made a new request,
        // not that one left over from start-up.
        ShadowActivity.PermissionsRequest antes = shadowOf(tela).getLastRequestedPermission();
        botao(R.string.home_ligar).performClick();
        ShadowActivity.PermissionsRequest pedido = shadowOf(tela).getLastRequestedPermission();
        assertNotSame(antes, pedido);
        assertTrue(Arrays.asList(pedido.requestedPermissions).contains(Manifest.permission.CALL_PHONE));
        // With the permission never granted, the click ends on the failure message.
        esperar("ligar_falhou", () -> app.getString(R.string.ligar_falhou).equals(texto(tela.quickReplyView)));

        // The server now lists no contact: nothing to call.
        ContatosSos.INSTANCE.aplicarResposta(app, new JSONObject().put("contatos", new JSONArray()).put("contatos_versao", "2"));
        botao(R.string.home_ligar).performClick();
        assertEquals(app.getString(R.string.ligar_sem_contato), texto(tela.quickReplyView));
    }

    @Test
    public void whatsAppAbreAConversaDoPrimeiroContato() {
        botao(R.string.home_whatsapp).performClick();
        Intent aberto = shadowOf(tela).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, aberto.getAction());
        Uri link = aberto.getData();
        assertEquals("wa.me", link.getHost());
        assertEquals("/5511987650002", link.getPath());
        String sos = link.getQueryParameter("text");
        // The text opens with a fixed prefix naming the paired child and ends with the no-location
        // wording, because no fix was given in this test.
        assertTrue(sos, sos.startsWith("EMERGENCIA GUARDIAO: Ana pediu ajuda as ") && sos.endsWith("Sem localizacao. Ligue agora."));

        // checkActivities(true) makes startActivity fail when nothing resolves the intent, which
        // drives the screen's no-WhatsApp toast; it is switched back off so later code is not
        // affected.
        shadowOf(app).checkActivities(true);
        botao(R.string.home_whatsapp).performClick();
        assertEquals(app.getString(R.string.sos_whats_sem_app), ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);
    }

    @Test
    public void mensagensAbreATelaDeMensagens() {
        botao(R.string.home_mensagens).performClick();
        assertEquals(MensagensActivity.class.getName(),
                shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listaDeSaudeMostraOQueFaltaEAbreOQueResolve() {
        // The checklist order is asserted exactly, and these are the localized row titles as shown
        // on screen.
        assertEquals(List.of("Permitir localização", "Permitir envio de SMS", "Permitir ligações",
                "Não economizar bateria", "Manter as permissões"), pendencias());

        // Location is requested straight away, while the SMS and battery rows first show a dialog
        // titled like the row, which confirmar accepts.
        resolver(R.string.saude_loc_titulo);
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(shadowOf(tela).getLastRequestedPermission().requestedPermissions));
        resolver(R.string.saude_sms_titulo);
        confirmar(R.string.saude_sms_titulo);
        assertEquals(List.of(Manifest.permission.SEND_SMS),
                Arrays.asList(shadowOf(tela).getLastRequestedPermission().requestedPermissions));
        resolver(R.string.saude_bateria_titulo);
        confirmar(R.string.saude_bateria_titulo);
        Intent bateria = shadowOf(tela).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, bateria.getAction());
        assertEquals("package:" + app.getPackageName(), bateria.getDataString());

        // Foreground location and SMS granted: background location comes next, explained first.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS);
        // Pausing and resuming is what makes the screen rebuild the checklist from the permissions
        // now granted.
        controller.pause().resume();
        // Background location rises to the top only once fine location is granted, and it also
        // goes through a dialog before the app's settings page opens.
        assertEquals("Localização o tempo todo", pendencias().get(0));
        assertFalse(pendencias().contains("Permitir envio de SMS"));
        resolver(R.string.saude_locbg_titulo);
        confirmar(R.string.saude_locbg_titulo);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(tela).getNextStartedActivity().getAction());
    }

    @Test
    public void silenciarParaASireneDoSosERestauraATela() throws Exception {
        // ShadowMediaPlayer must have media info registered for a data source before it can play
        // it; this registers a 1000 ms clip at the default alarm URI that the siren is expected to
        // open.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        tela.botao.performClick(); // starts the countdown
        shadowOf(Looper.getMainLooper()).idle();
        tela.botao.performClick(); // a tap during it sends at once
        // No SIM or SMS permission is set up in this test, and the screen is expected to report
        // that only the server was reached.
        esperar("o resultado do SOS", () -> app.getString(R.string.sos_so_servidor).equals(texto(tela.chamada)));
        assertTrue(SirenePanico.INSTANCE.getTocando());
        assertEquals(View.VISIBLE, tela.barraAlerta.getVisibility());
        // During the alert the window keeps the screen on and shows over the lock screen;
        // silencing must undo both, plus turn-screen-on, and restore the call label.
        assertTrue((tela.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(shadowOf(tela).getShowWhenLocked());

        botao(R.string.home_silenciar).performClick();
        assertFalse(SirenePanico.INSTANCE.getTocando());
        assertEquals(View.GONE, tela.barraAlerta.getVisibility());
        assertEquals(0, tela.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertFalse(shadowOf(tela).getShowWhenLocked());
        assertFalse(shadowOf(tela).getTurnScreenOn());
        assertEquals(app.getString(R.string.sos_chamada), texto(tela.chamada));
    }

    /** No significant-motion sensor here: the service falls back to the time ceiling. */
    @Test
    public void servicoDeLocalizacaoMandaAPosicaoNoTeto() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The screen started the location service when it launched; the test takes that intent and
        // creates the service by hand, because Robolectric does not run started services on its
        // own.
        Intent pedido = shadowOf(app).getNextStartedService();
        assertEquals(LocationForegroundService.class.getName(), pedido.getComponent().getClassName());
        ServiceController<LocationForegroundService> servico = Robolectric.buildService(LocationForegroundService.class, pedido).create();
        try {
            // Idling to one second short of TETO_MS leaves no loc request; the next second crosses
            // the ceiling, and then the fix is delivered for the service to post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LocationForegroundService.TETO_MS - 1000));
            assertTrue(locs().isEmpty());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            shadowOf(lm).simulateLocation(fix(-23.56, -46.65));
            esperar("o loc", () -> !locs().isEmpty());
            JSONObject loc = locs().get(0);
            assertEquals(-23.56, loc.getDouble("lat"), 1e-9);
            assertEquals(-46.65, loc.getDouble("lng"), 1e-9);
            // The loc body carries the device token stored in AppPrefs during setUp.
            assertEquals(new AppPrefs(app).deviceToken(), loc.getString("device_token"));
            // sendSelfCheck reports back a boolean, and the newest health report sent while the
            // service exists marks it alive; the finally block destroys the service even when an
            // assert fails.
            assertTrue(HealthReporter.INSTANCE.sendSelfCheck(app, true));
            List<JSONObject> relatos = server.relatosSaude();
            assertTrue(relatos.get(relatos.size() - 1).getJSONObject("checks").getBoolean("servico_vivo"));
        } finally {
            servico.destroy();
        }
    }

    // ---- helpers -------------------------------------------------------------------------------

    private List<JSONObject> locs() {
        List<JSONObject> out = new ArrayList<>();
        // Keeps only the recorded requests whose route is "loc" and returns their bodies, in the
        // order the server received them.
        for (JSONObject p : server.pedidos()) if ("loc".equals(p.optString("rota"))) out.add(p.optJSONObject("corpo"));
        return out;
    }

    private void estouBem(int esperado) throws Exception {
        tela.botaoTudoBem.performClick();
        // Waiting for pendingFlag to clear as well as for the text ensures the send has finished,
        // since a tap made while a send is in flight is ignored, as the first test shows.
        esperar(app.getString(esperado), () -> !tela.pendingFlag && app.getString(esperado).equals(texto(tela.quickReplyView)));
    }

    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /**
     * A checklist row is a ViewGroup whose child 0 is the title that botao finds and whose child 1
     * is the action that resolves it.
     */
    private void resolver(int titulo) {
        ((ViewGroup) botao(titulo).getParent()).getChildAt(1).performClick();
    }

    private void confirmar(int titulo) {
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(titulo), shadowOf(dialogo).getTitle().toString());
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the positive button posted, such as the permission request or the
        // started settings activity, before the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> pendencias() {
        List<String> out = new ArrayList<>();
        ViewGroup raiz = (ViewGroup) botao(R.string.saude_pendencias).getParent();
        // The loop starts at 1 because child 0 of the container is the "pendências" header itself;
        // each later child is a row whose first view is its title.
        for (int i = 1; i < raiz.getChildCount(); i++) out.add(texto((TextView) ((ViewGroup) raiz.getChildAt(i)).getChildAt(0)));
        return out;
    }

    private static String texto(TextView v) {
        return v.getText().toString();
    }

    private TextView botao(int texto) {
        TextView v = porTexto(tela.getWindow().getDecorView(), app.getString(texto));
        // The message names the missing text, so a failing lookup says which label was absent from
        // the screen.
        assertNotNull(app.getString(texto), v);
        return v;
    }

    private static TextView porTexto(View raiz, String texto) {
        // Depth-first search where the first match wins, so when two views carry the same text the
        // earlier one in tree order is returned.
        if (raiz instanceof TextView && texto.equals(((TextView) raiz).getText().toString())) return (TextView) raiz;
        if (raiz instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) raiz).getChildCount(); i++) {
                TextView achou = porTexto(((ViewGroup) raiz).getChildAt(i), texto);
                if (achou != null) return achou;
            }
        }
        return null;
    }

    private static void esperar(String oque, BooleanSupplier condicao) throws InterruptedException {
        // Uses a wall-clock deadline of 15 seconds; each round idles the main looper so posted
        // results run, then sleeps 25 ms so background threads and the server can make progress.
        long fim = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < fim) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("esperando " + oque);
    }
}
