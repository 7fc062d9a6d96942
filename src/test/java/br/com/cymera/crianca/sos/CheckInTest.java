/*
 * Exercises CheckIn.tudoBem, the child's "Estou bem" signal. It first posts a check-in to the
 * server. When the server cannot be reached, it texts the first contact. It stores the request in
 * FilaOffline whenever it may be delivered later. Each test pairs a device with the backend
 * started in setUp and caches its contacts from the health reply. It then checks the Resultado
 * flags servidorOk, smsEnviado and guardadoNaFila.
 */
package br.com.cymera.crianca.sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import api.ApiClient;
import api.ApiResponse;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import prefs.AppPrefs;
import standin.BackendStandIn;

/** "Estou bem": the server first; without network an SMS to the first contact; the offline queue. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSmsComChip.class)
public class CheckInTest {
    /**
     * A base URL at which these tests expect no server to answer, so every post fails as if the
     * phone had no network.
     */
    private static final String SEM_REDE = "http://127.0.0.1:1/api/gk/";
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn server;

    /** A paired phone with the contacts of the stand-in's health reply, a ready chip and SMS allowed. */
    @Before
    public void setUp() throws Exception {
        server = BackendStandIn.start(0);
        // ApiClient reads its base URL from this system property, so tests can point it elsewhere
        // mid-test; tearDown clears it.
        System.setProperty(ApiClient.BASE_PROPERTY, server.baseUrl());
        // The pairing reply's token and child name are stored as pairing leaves them; the check-in
        // SMS text is built with that name.
        ApiResponse par = ApiClient.post("parear", new JSONObject().put("codigo", "482913"));
        String token = par.json.getString("device_token");
        new AppPrefs(app).prefs.edit().putString(AppPrefs.DEVICE_TOKEN, token)
                .putString("crianca_nome", par.json.getString("crianca_nome")).commit();
        assertTrue(ContatosSos.INSTANCE.aplicarResposta(app,
                ApiClient.post("saude", new JSONObject().put("device_token", token)).json));
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        ShadowSmsComChip.ENVIADOS.clear();
    }

    @After
    public void tearDown() {
        // Runs any drain the test scheduled while the backend is still up, so queued work does not
        // spill into the next test.
        WorkManager.runPendingForTesting(5_000);
        server.stop();
        System.clearProperty(ApiClient.BASE_PROPERTY);
    }

    @Test
    public void servidorRecebeSemPosicaoQuandoNaoHaLocalizacao() throws Exception {
        // No location is set in these tests, so the request carries no "lat"; a server success
        // means no SMS and nothing queued.
        assertResultado(true, false, false, tudoBem());
        List<JSONObject> checkins = server.checkins();
        assertEquals(1, checkins.size());
        assertEquals("Estou bem", checkins.get(0).getString("rotulo"));
        assertFalse(checkins.get(0).has("lat"));
        assertTrue(ShadowSmsComChip.ENVIADOS.isEmpty());
        assertTrue(FilaOffline.INSTANCE.itens(app).isEmpty());
    }

    @Test
    public void semRedeVaiPorSmsAoPrimeiroEFicaNaFila() throws Exception {
        System.setProperty(ApiClient.BASE_PROPERTY, SEM_REDE);
        // With the server unreachable, exactly one SMS goes to the contact with the lowest
        // "ordem", and the request is also queued.
        assertResultado(false, true, true, tudoBem());
        assertEquals(1, ShadowSmsComChip.ENVIADOS.size());
        assertEquals("+5511987650002", ShadowSmsComChip.ENVIADOS.get(0).getDestinationAddress());
        String sms = String.join("", ShadowSmsComChip.ENVIADOS.get(0).getParts());
        // The text starts with the fixed prefix and the child's name, then a time, and ends with
        // trechoLocal(null), the phrase used when there is no position.
        assertTrue(sms, sms.startsWith("GUARDIAO TUDO BEM: Ana as ") && sms.endsWith(". " + CanalSms.INSTANCE.trechoLocal(null)));

        List<FilaOffline.Item> fila = FilaOffline.INSTANCE.itens(app);
        assertEquals(1, fila.size());
        assertEquals("checkin", fila.get(0).getRota());
        // The queued rotulo keeps the original time; the token is absent because the drain
        // attaches it on sending, as FilaOfflineTest checks.
        assertTrue(fila.get(0).getCorpo().getString("rotulo").startsWith("Estou bem (as "));
        assertFalse(fila.get(0).getCorpo().has("device_token"));
    }

    @Test
    public void servidorOcupadoGuardaNaFilaERecusaNaoGuarda() throws Exception {
        // 429 and 503 count as "busy": the server was reached, so no SMS, but the request is
        // queued; 400 counts as a refusal and is not queued, so the queue stays at 2.
        server.setFalha("checkin", 429);
        assertResultado(false, false, true, tudoBem());
        WorkManager.runPendingForTesting(5_000); // the drain it schedules tries again and keeps it
        server.setFalha("checkin", 503);
        assertResultado(false, false, true, tudoBem());
        WorkManager.runPendingForTesting(5_000);
        assertEquals(2, FilaOffline.INSTANCE.itens(app).size());
        server.setFalha("checkin", 400);
        assertResultado(false, false, false, tudoBem());
        assertEquals(2, FilaOffline.INSTANCE.itens(app).size());
        assertTrue(ShadowSmsComChip.ENVIADOS.isEmpty());
    }

    @Test
    public void semContatoNaoHaSmsMasFicaNaFila() throws Exception {
        // An empty list under a new version replaces the cached contacts.
        ContatosSos.INSTANCE.aplicarResposta(app, new JSONObject().put("contatos", new JSONArray()).put("contatos_versao", "2"));
        System.setProperty(ApiClient.BASE_PROPERTY, SEM_REDE);
        // Without contacts no SMS can go out, yet the request is still queued, and the SMS channel
        // logs a "sem_contato" row.
        assertResultado(false, false, true, tudoBem());
        assertTrue(ShadowSmsComChip.ENVIADOS.isEmpty());
        JSONArray relato = SosRelato.INSTANCE.pendentes(app);
        assertEquals("sms", relato.getJSONObject(0).getString("canal"));
        assertEquals("sem_contato", relato.getJSONObject(0).getString("estado"));
    }

    /**
     * tudoBem delivers its result through a callback on the main looper; this idles the looper
     * every 20 ms for up to 15 s and fails if no result arrives.
     */
    private CheckIn.Resultado tudoBem() throws InterruptedException {
        AtomicReference<CheckIn.Resultado> r = new AtomicReference<>();
        CheckIn.INSTANCE.tudoBem(app, res -> {
            r.set(res);
            return Unit.INSTANCE;
        });
        long fim = System.currentTimeMillis() + 15_000;
        while (r.get() == null && System.currentTimeMillis() < fim) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (r.get() == null) fail("sem resultado do check-in");
        return r.get();
    }

    /**
     * comPosicao is always expected false because no test here provides a location.
     */
    private static void assertResultado(boolean servidor, boolean sms, boolean fila, CheckIn.Resultado r) {
        assertEquals(r.toString(), servidor, r.getServidorOk());
        assertEquals(r.toString(), sms, r.getSmsEnviado());
        assertEquals(r.toString(), fila, r.getGuardadoNaFila());
        assertFalse(r.getComPosicao());
    }
}
