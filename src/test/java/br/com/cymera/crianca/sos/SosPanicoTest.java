/*
 * Runs the whole SOS flow on a Robolectric device. setUp pairs with the backend, loads two
 * contacts through a real HealthReporter self check, grants SMS, call and fine-location
 * permissions and readies the SIM. It also registers a playable alarm tone and enables the GPS
 * provider. Tests trigger SosPanico from HomeActivity's button, from the SosReceiver broadcast or
 * by calling it directly. They then poll with esperar while background threads work and the main
 * looper idles. The channels are checked through ShadowSmsComChip, the telecom shadow's last call,
 * the backend's recorded requests and the SosRelato rows. tearDown stops the siren and resets
 * WorkManager so nothing carries into the next test.
 */
package br.com.cymera.crianca.sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.health.HealthReporter;
import app.listeners.ButtonState;

import br.com.cymera.crianca.R;
import br.com.cymera.crianca.ui.HomeActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import api.ApiClient;
import api.ApiResponse;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import prefs.AppPrefs;
import standin.BackendStandIn;

/**
 * The child's SOS from the home screen's button and from the ACTION_SOS broadcast, against the
 * backend stand-in: siren, call to the first contact, SMS to every contact, the server alert (or
 * the offline queue and its worker), the late-position SMS and the attempt log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSmsComChip.class)
public class SosPanicoTest {
    /**
     * A base URL at which these tests expect no server to answer, used to send the SOS with the
     * server down.
     */
    private static final String FORA_DO_AR = "http://127.0.0.1:1/api/gk/";
    /**
     * The map link expected for comPosicao's fix: -23.55052, -46.633308 rounded to five decimals
     * gives -23.55052, -46.63331.
     */
    private static final String MAPA = "https://maps.google.com/?q=-23.55052,-46.63331";
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn server;
    private ShadowLocationManager gps;

    @Before
    public void setUp() throws Exception {
        ShadowSmsComChip.ENVIADOS.clear();
        server = BackendStandIn.start(0);
        System.setProperty(ApiClient.BASE_PROPERTY, server.baseUrl());
        // Paired as PairingActivity leaves it; the contacts come from a real health report.
        ApiResponse par = ApiClient.post("parear", new JSONObject().put("codigo", "482913"));
        new AppPrefs(app).prefs.edit().putString(AppPrefs.DEVICE_TOKEN, par.json.getString("device_token"))
                .putString("crianca_nome", par.json.getString("crianca_nome")).commit();
        // The self check's reply carries the contact list, and returning true means it was
        // applied.
        assertTrue(HealthReporter.INSTANCE.sendSelfCheck(app, true));
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        // Registers the default alarm URI with the media player shadow as 5000 ms long with no
        // prepare delay, so the siren can play it; one test replaces it with an exception.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        gps = shadowOf(app.getSystemService(LocationManager.class));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        SirenePanico.INSTANCE.parar(app);
        WorkManager.resetForTesting();
        server.stop();
        System.clearProperty(ApiClient.BASE_PROPERTY);
    }

    /**
     * Builds a GPS fix stamped with the current wall-clock and elapsed-realtime clocks and an 8 m
     * accuracy.
     */
    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(8f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    private void comPosicao() {
        // Sets only a last known location, which the SOS reads when it fires; there is no live
        // update.
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-23.55052, -46.633308));
    }

    /**
     * idleFor also advances the looper clock, so delayed posts such as the countdown ticks run as
     * that time passes.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the SOS threads run, idling the main looper, until cond holds. */
    private static void esperar(String oque, BooleanSupplier cond) throws Exception {
        // Polls every 20 ms for up to 20 s, idling the main looper so callbacks posted from worker
        // threads run; the thrown error names what it was waiting for.
        long fim = System.currentTimeMillis() + 20_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > fim) throw new AssertionError("esperando " + oque);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Every SosRelato row of channel canal, sent to the server or not. */
    private List<JSONObject> relato(String canal) throws Exception {
        // Reads the preferences file directly, so rows already reported to the server are counted
        // too.
        JSONArray todas = new JSONArray(app.getSharedPreferences("gk_sos_relato", 0).getString("linhas", "[]"));
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < todas.length(); i++) {
            if (canal.equals(todas.getJSONObject(i).getString("canal"))) out.add(todas.getJSONObject(i));
        }
        return out;
    }

    private static String texto(TextMultipartParams sms) {
        return String.join("", sms.getParts());
    }

    /**
     * Expects exactly two new texts starting at index de, the contact with ordem 1 first, each
     * containing trecho.
     */
    private void smsParaOsDois(int de, String trecho) {
        assertEquals(de + 2, ShadowSmsComChip.ENVIADOS.size());
        assertEquals("+5511987650002", ShadowSmsComChip.ENVIADOS.get(de).getDestinationAddress());
        assertEquals("+5511987650003", ShadowSmsComChip.ENVIADOS.get(de + 1).getDestinationAddress());
        for (int i = de; i < de + 2; i++) {
            String t = texto(ShadowSmsComChip.ENVIADOS.get(i));
            assertTrue(t, t.contains(trecho));
        }
    }

    private String ligouPara() {
        // The dialed number is the scheme-specific part of the last outgoing call's tel address.
        return shadowOf(app.getSystemService(TelecomManager.class)).getLastOutgoingCall().address.getSchemeSpecificPart();
    }

    private HomeActivity tela() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void botaoContaEnviaPorTodosOsCanaisEVoltaAoNormal() throws Exception {
        comPosicao();
        HomeActivity tela = tela();
        // A click starts the countdown at "3"; at 2,900 ms it shows "1" and nothing has gone out,
        // and at 3,000 ms the SOS fires.
        tela.botao.performClick();
        idle(0);
        assertEquals(ButtonState.CONTAGEM, tela.botao.getEstado());
        assertEquals("3", tela.botao.label);
        assertEquals(View.VISIBLE, tela.cancelar.getVisibility());
        idle(2_900);
        assertEquals("1", tela.botao.label);
        assertEquals(0, server.sosRecebidos().size() + ShadowSmsComChip.ENVIADOS.size());
        idle(100);
        esperar("o resultado na tela", () -> tela.botao.getEstado() == ButtonState.ENVIADO);

        assertEquals(app.getString(R.string.estado_avisado_titulo), tela.statusTitulo.getText().toString());
        // The count in the message is the number of contacts texted, here 2.
        assertEquals(app.getString(R.string.sos_msg_enviada, 2), tela.chamada.getText().toString());
        smsParaOsDois(0, MAPA);
        assertEquals("+5511987650002", ligouPara());
        // The call to the first contact is put on the speaker.
        assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
        JSONObject sos = server.sosRecebidos().get(0);
        assertEquals("botao", sos.getString("origem"));
        assertEquals(-23.55052, sos.getDouble("lat"), 1e-6);
        // One row per channel, all under the reference kept for the WhatsApp button.
        String ref = tela.pendingText;
        for (String canal : new String[]{"sirene", "ligacao", "servidor"}) {
            assertEquals(canal, "enviado", relato(canal).get(0).getString("estado"));
            assertEquals(canal, ref, relato(canal).get(0).getString("sos_ref"));
        }
        // The sos_id from the server's reply is stored on the server channel's row.
        assertEquals(sos.getLong("sos_id"), relato("servidor").get(0).getLong("sos_id"));
        // The SMS channel logs one row per contact.
        assertEquals(2, relato("sms").size());
        assertTrue(SirenePanico.INSTANCE.getTocando());
        assertEquals(View.VISIBLE, tela.barraAlerta.getVisibility());
        // The closing health report took the rows to the server.
        assertTrue(server.relatosSaude().stream().anyMatch(r -> r.toString().contains(ref)));

        // The operator's delivery report reaches SmsResultadoReceiver and marks that SMS.
        ShadowSmsComChip.ENVIADOS.get(0).getDeliveryIntents().get(0).send(app, Activity.RESULT_OK, null);
        idle(0);
        // Only the first SMS row changes: its delivery intent was fired with RESULT_OK.
        assertEquals("entregue", relato("sms").get(0).getString("estado"));

        // The sent state lasts a timed window; 6 s later the button is back to PARADO and the
        // title to protected.
        idle(6_000);
        assertEquals(ButtonState.PARADO, tela.botao.getEstado());
        assertEquals(app.getString(R.string.estado_protegido_titulo), tela.statusTitulo.getText().toString());
    }

    @Test
    public void cancelarParaAContagemEToqueNelaEnviaNaHora() throws Exception {
        comPosicao();
        HomeActivity tela = tela();
        tela.botao.performClick();
        idle(1_000);
        // Cancelling after 1 s stops the countdown; 5 s later nothing has been sent on any
        // channel.
        tela.cancelar.performClick();
        idle(5_000);
        assertEquals(ButtonState.PARADO, tela.botao.getEstado());
        assertEquals(app.getString(R.string.sos_chamada), tela.chamada.getText().toString());
        assertEquals(0, server.sosRecebidos().size());
        assertEquals(0, ShadowSmsComChip.ENVIADOS.size());

        tela.botao.performClick();
        idle(500);
        // A second click during the countdown sends at once: the state jumps to ENVIANDO and the
        // timer is discarded.
        tela.botao.performClick();
        assertEquals(ButtonState.ENVIANDO, tela.botao.getEstado());
        assertNull(tela.countDownTimer);
        esperar("o SOS no servidor", () -> server.sosRecebidos().size() == 1);
        esperar("o resultado na tela", () -> tela.botao.getEstado() == ButtonState.ENVIADO);
    }

    @Test
    public void broadcastComServidorForaFicaNaFilaQueOWorkerEntrega() throws Exception {
        comPosicao();
        System.setProperty(ApiClient.BASE_PROPERTY, FORA_DO_AR);
        // The broadcast path takes the origin from EXTRA_ORIGEM; the queued alert later reaches
        // the server with "atalho".
        app.sendBroadcast(new Intent(SosReceiver.ACTION_SOS).putExtra(SosReceiver.EXTRA_ORIGEM, "atalho"));
        idle(0);
        assertEquals(app.getString(R.string.sos_enviando), ShadowToast.getTextOfLatestToast());
        // The broadcast path reports through toasts: first the sending text, then the result.
        esperar("o toast do resultado", () -> ShadowToast.shownToastCount() == 2);
        // SMS and the call went out, so the family counts as warned even with the server down.
        assertEquals(app.getString(R.string.sos_confirmacao), ShadowToast.getTextOfLatestToast());
        smsParaOsDois(0, MAPA);
        assertEquals("+5511987650002", ligouPara());
        assertEquals("falhou", relato("servidor").get(0).getString("estado"));
        // The failed server alert is stored in SosFila for its worker.
        assertEquals(1, SosFila.INSTANCE.quantidadePendente(app));

        // The drain runs while the server is still down and is retried; once it is back, it delivers.
        WorkManager.runPendingForTesting(10_000);
        assertEquals(0, server.sosRecebidos().size());
        System.setProperty(ApiClient.BASE_PROPERTY, server.baseUrl());
        WorkManager.runPendingForTesting(10_000);
        JSONObject sos = server.sosRecebidos().get(0);
        assertEquals("atalho", sos.getString("origem"));
        // The drained alert marks in gatilho that it came from the offline queue and when it
        // happened.
        assertTrue(sos.getString("gatilho").startsWith("fila_offline;ocorrido_em="));
        assertEquals(-46.633308, sos.getDouble("lng"), 1e-6);
        assertEquals(0, SosFila.INSTANCE.quantidadePendente(app));
        // SosFila's drain runs as the unique work gk_sos_fila, which ends SUCCEEDED once the queue
        // is empty.
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.uniqueWorkInfosForTesting("gk_sos_fila").get(0).getState());
    }

    @Test
    public void sireneSemSomParaAVibracaoEVoltaOVolumeNoFimDaJanela() throws Exception {
        // The alarm tone now fails to load, so the siren cannot play and falls back to vibration;
        // getTocando stays false.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new IOException("sem som"));
        // The watchdogs of earlier tests' sirens (stopped in tearDown) end within a second.
        Thread.sleep(1_100);
        AudioManager am = app.getSystemService(AudioManager.class);
        // The alarm volume starts at 2; the last assert checks that it is 2 again when the window
        // ends.
        am.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        SirenePanico.INSTANCE.tocar(app, null);
        // The second call comes while the first window is still open, and the checks below still
        // hold after it.
        SirenePanico.INSTANCE.tocar(app, null);
        assertFalse(SirenePanico.INSTANCE.getTocando());
        Vibrator vib = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vib).isVibrating());
        // The two-minute window, cut short.
        Field fim = SirenePanico.class.getDeclaredField("pararEm");
        fim.setAccessible(true);
        fim.setLong(null, System.currentTimeMillis() + 300);
        esperar("a vibracao parada", () -> !shadowOf(vib).isVibrating());
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void sosGuardadoDuranteADrenagemNaoSePerde() throws Exception {
        // While the worker's drain waits on the server, another SOS goes to the queue.
        server.aoReceber("sos", () -> {
            try {
                SosFila.guardar(app, "atalho", null, null);
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
        SosFila.guardar(app, "botao", null, null);
        WorkManager.runPendingForTesting(10_000);
        // The first run removes only the alert it sent, which leaves the one saved during it.
        assertEquals(1, SosFila.INSTANCE.quantidadePendente(app));
        WorkManager.runPendingForTesting(10_000);
        assertEquals(0, SosFila.INSTANCE.quantidadePendente(app));
        assertEquals(2, server.sosRecebidos().size());
        assertEquals("atalho", server.sosRecebidos().get(1).getString("origem"));
    }

    @Test
    public void semPosicaoSaiSemElaEDepoisVemOSmsDaPosicao() throws Exception {
        SosPanico.Resultado[] r = new SosPanico.Resultado[1];
        // Called directly with no known position: it waits for a fix and sends without one at
        // 4,000 ms, so at 3,900 ms no SMS has gone out.
        SosPanico.INSTANCE.disparar(app, "botao", x -> {
            r[0] = x;
            return Unit.INSTANCE;
        });
        idle(3_900);
        assertEquals(0, ShadowSmsComChip.ENVIADOS.size());
        idle(100);
        esperar("o resultado", () -> r[0] != null);
        assertEquals(2, r[0].getSmsEnviados());
        assertTrue(r[0].getServidorOk());
        // Without a position, the texts carry the no-location phrase in place of a map link.
        smsParaOsDois(0, "Sem localizacao.");
        assertFalse(server.sosRecebidos().get(0).has("lat"));

        // Counted first so that the new position post is found by its index.
        int posicoes = server.posicoes().size();
        // A fix that arrives after the send triggers a second SMS to each contact and a position
        // post to the server.
        gps.simulateLocation(fix(-23.6, -46.7));
        esperar("o segundo SMS", () -> ShadowSmsComChip.ENVIADOS.size() == 4);
        // The later fix is also written with five decimals, so -23.6 becomes -23.60000.
        smsParaOsDois(2, "https://maps.google.com/?q=-23.60000,-46.70000");
        assertTrue(texto(ShadowSmsComChip.ENVIADOS.get(2)).startsWith("GUARDIAO POSICAO: Ana"));
        esperar("a posicao no servidor", () -> server.posicoes().size() == posicoes + 1);
        assertEquals(-23.6, server.posicoes().get(posicoes).getDouble("lat"), 1e-6);
    }

    @Test
    public void semContatosServidorRecusaFalhaEDepoisSoOServidorAvisa() throws Exception {
        comPosicao();
        // An empty list under a new version, applied by the next self check, removes every
        // contact.
        server.setContatos(new JSONArray(), "2");
        assertTrue(HealthReporter.INSTANCE.sendSelfCheck(app, true));
        assertEquals(0, ContatosSos.INSTANCE.quantidade(app));
        server.setFalha("sos", 503);
        HomeActivity tela = tela();
        tela.botao.performClick();
        idle(0);
        // The second click skips the countdown, as in cancelarParaAContagemEToqueNelaEnviaNaHora.
        tela.botao.performClick();
        esperar("a falha na tela", () -> tela.botao.getEstado() == ButtonState.FALHOU);
        assertEquals(app.getString(R.string.sos_falhou), tela.chamada.getText().toString());
        assertEquals(app.getString(R.string.sos_tentar_de_novo), tela.botao.subtitle);
        assertEquals("sem_contato", relato("sms").get(0).getString("estado"));
        assertEquals("sem_contato", relato("ligacao").get(0).getString("estado"));
        assertEquals("falhou", relato("servidor").get(0).getString("estado"));
        assertEquals(0, ShadowSmsComChip.ENVIADOS.size());
        // The server answered and refused: it saw the request, holds no SOS, and it is queued.
        assertEquals(0, server.sosRecebidos().size());
        // The request reached the server, which answered 503; the refusal is recorded as "falhou"
        // and the alert is queued.
        assertTrue(server.pedidos().stream().anyMatch(p -> "sos".equals(p.optString("rota"))));
        assertEquals(1, SosFila.INSTANCE.quantidadePendente(app));

        server.setFalha("sos", 0);
        tela.botao.performClick();
        idle(0);
        tela.botao.performClick();
        esperar("o aviso pela internet", () -> tela.botao.getEstado() == ButtonState.ENVIADO);
        // With no contact to text or call, only the server warned the family, which selects
        // sos_so_servidor; the title stays the protected one.
        assertEquals(app.getString(R.string.sos_so_servidor), tela.chamada.getText().toString());
        assertEquals(app.getString(R.string.estado_protegido_titulo), tela.statusTitulo.getText().toString());
    }
}
