/*
 * Drives the FilaOffline drain end to end. Items are saved while ConnectivityManager reports no
 * active network and ApiClient points at a closed port. voltaARede then restores both, and
 * WorkManager.runPendingForTesting runs the unique work gk_fila_offline. The assertions cover
 * which queued routes reached the backend and in what order, what stays in the queue, whether
 * audio files are deleted, and the WorkInfo state. That state is ENQUEUED while items remain and
 * SUCCEEDED once the queue is empty.
 */
package br.com.cymera.crianca.sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import api.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prefs.AppPrefs;
import standin.BackendStandIn;

/**
 * The offline queue drain: what FilaOffline.guardar stored while the phone was offline leaves
 * through FilaOfflineWorker, run by the WorkManager stand-in, once the network and server are back.
 */
@RunWith(RobolectricTestRunner.class)
public class FilaOfflineTest {
    /**
     * Unique work name; trabalho() expects exactly one WorkInfo under it, so repeated guardar
     * calls must not start duplicate work.
     */
    private static final String TRABALHO = "gk_fila_offline";
    /**
     * The list order is the expected drain order: index i of enviados() is compared with
     * ROTAS.get(i).
     */
    private static final List<String> ROTAS = List.of("checkin", "recados/enviar", "recados/audio/enviar");

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn servidor;
    private String token;
    private ConnectivityManager cm;
    private NetworkInfo rede;

    @Before
    public void setUp() throws Exception {
        servidor = BackendStandIn.start(0);
        // The token lives only in prefs; queued bodies do not carry it, and the drain must add it
        // to each request.
        token = servidor.novoDeviceToken();
        new AppPrefs(app).prefs.edit().putString(AppPrefs.DEVICE_TOKEN, token).commit();
        // Offline: no active network (the worker waits) and the server's address does not answer.
        cm = app.getSystemService(ConnectivityManager.class);
        // The real network info is kept so voltaARede can restore it after it is nulled.
        rede = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Opening a socket on port 0 obtains a free port, and closing it leaves nothing listening
        // there, so posts fail with a refused connection.
        try (ServerSocket fechada = new ServerSocket(0)) {
            System.setProperty(ApiClient.BASE_PROPERTY, "http://127.0.0.1:" + fechada.getLocalPort() + "/api/gk/");
        }
    }

    @After
    public void tearDown() {
        WorkManager.resetForTesting();
        servidor.stop();
        System.clearProperty(ApiClient.BASE_PROPERTY);
    }

    private void voltaARede() {
        shadowOf(cm).setActiveNetworkInfo(rede);
        System.setProperty(ApiClient.BASE_PROPERTY, servidor.baseUrl());
    }

    /**
     * The file is placed in the queue's own folder, so the drain's delete-after-send can be
     * checked with exists().
     */
    private File audio(byte[] bytes) throws Exception {
        File f = new File(FilaOffline.INSTANCE.pasta(app), "gravado.m4a");
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** The queued requests the stand-in received, in order. */
    private List<JSONObject> enviados() throws Exception {
        List<JSONObject> out = new ArrayList<>();
        // pedidos() also holds other routes the backend served, so only the three queued routes
        // are kept.
        for (JSONObject p : servidor.pedidos()) if (ROTAS.contains(p.getString("rota"))) out.add(p);
        return out;
    }

    private WorkInfo trabalho() {
        List<WorkInfo> infos = WorkManager.uniqueWorkInfosForTesting(TRABALHO);
        assertEquals(1, infos.size());
        return infos.get(0);
    }

    @Test
    public void drenaNaOrdemComOTokenQuandoARedeVolta() throws Exception {
        // A check-in with the server out of reach goes to the queue; a text and an audio follow.
        assertTrue(CheckIn.INSTANCE.enviar(app, null).getGuardadoNaFila());
        FilaOffline.INSTANCE.guardar(app, "recados/enviar", new JSONObject().put("corpo", "Cheguei"), null);
        File arquivo = audio(new byte[] {1, 2, 3, 4});
        FilaOffline.INSTANCE.guardar(app, "recados/audio/enviar",
                new JSONObject().put("mime", "audio/mp4").put("seg", 3), arquivo);
        // Three items are queued, and the work waits as ENQUEUED because no network is active.
        assertEquals(3, FilaOffline.INSTANCE.quantidade(app));
        assertEquals(WorkInfo.State.ENQUEUED, trabalho().getState());

        voltaARede();
        WorkManager.runPendingForTesting(20_000);

        List<JSONObject> enviados = enviados();
        assertEquals(3, enviados.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(ROTAS.get(i), enviados.get(i).getString("rota"));
            // Every sent body has the device token, attached at send time.
            assertEquals(token, enviados.get(i).getJSONObject("corpo").getString("device_token"));
        }
        assertTrue(servidor.checkins().get(0).getString("rotulo").startsWith("Estou bem (as "));
        List<JSONObject> mensagens = servidor.mensagens();
        assertEquals(2, mensagens.size());
        assertEquals("Cheguei", mensagens.get(0).getString("corpo"));
        assertEquals("audio", mensagens.get(1).getString("tipo"));
        // The audio bytes travel inline as Base64: {1, 2, 3, 4} encodes to "AQIDBA==".
        assertEquals(Base64.getEncoder().encodeToString(new byte[] {1, 2, 3, 4}),
                enviados.get(2).getJSONObject("corpo").getString("audio_b64"));
        assertEquals(0, FilaOffline.INSTANCE.quantidade(app));
        // The audio file is removed once its item is delivered.
        assertFalse(arquivo.exists());
        assertEquals(WorkInfo.State.SUCCEEDED, trabalho().getState());
    }

    @Test
    public void guardadoDuranteADrenagemFicaParaAProxima() throws Exception {
        FilaOffline.INSTANCE.guardar(app, "recados/enviar", new JSONObject().put("corpo", "Primeiro"), null);
        JSONObject segundo = new JSONObject().put("corpo", "Segundo");
        // While the worker's drain waits on the server, the child saves another text.
        servidor.aoReceber("recados/enviar", () -> FilaOffline.INSTANCE.guardar(app, "recados/enviar", segundo, null));
        voltaARede();

        WorkManager.runPendingForTesting(20_000);
        // The first run removes only the item it sent; the text saved meanwhile stays as the
        // single remaining item.
        assertEquals("Segundo", FilaOffline.INSTANCE.itens(app).get(0).getCorpo().getString("corpo"));
        // The next run delivers it, and the two texts reach the server in save order.
        WorkManager.runPendingForTesting(20_000);
        assertEquals(0, FilaOffline.INSTANCE.quantidade(app));
        assertEquals(2, servidor.mensagens().size());
        assertEquals("Segundo", servidor.mensagens().get(1).getString("corpo"));
    }

    @Test
    public void guardaEm429E5xxDescartaRecusasEVencidosETentaDeNovo() throws Exception {
        // A check-in saved 49 h ago (the queue keeps its save time).
        FilaOffline.INSTANCE.guardar(app, "checkin", new JSONObject().put("rotulo", "velho"), null);
        SharedPreferences sp = new AppPrefs(app).prefs;
        // The queue is stored as a JSON array under the "fila_offline" preference key; rewriting
        // criado_em backdates the first item.
        JSONArray salvos = new JSONArray(sp.getString("fila_offline", "[]"));
        // 49 × 3,600,000 ms = 176,400,000 ms, which sets the save time 49 hours back.
        salvos.getJSONObject(0).put("criado_em", System.currentTimeMillis() - 49 * 3_600_000L);
        sp.edit().putString("fila_offline", salvos.toString()).commit();
        FilaOffline.INSTANCE.guardar(app, "checkin", new JSONObject().put("rotulo", "Estou bem"), null);
        FilaOffline.INSTANCE.guardar(app, "recados/enviar", new JSONObject().put("corpo", "Oi"), null);
        File arquivo = audio(new byte[] {9, 9});
        FilaOffline.INSTANCE.guardar(app, "recados/audio/enviar", new JSONObject().put("seg", 2), arquivo);

        // Per-route outcomes: 429 and 503 keep the item for later, while 400 drops it.
        servidor.setFalha("checkin", 429);
        servidor.setFalha("recados/enviar", 503);
        servidor.setFalha("recados/audio/enviar", 400);
        voltaARede();
        WorkManager.runPendingForTesting(20_000);

        // The expired check-in never went out; the refused audio is dropped with its file.
        List<JSONObject> enviados = enviados();
        // Three requests went out (the fresh check-in, the text and the audio); the backdated
        // check-in was discarded without being sent.
        assertEquals(3, enviados.size());
        assertEquals("Estou bem", enviados.get(0).getJSONObject("corpo").getString("rotulo"));
        List<FilaOffline.Item> fila = FilaOffline.INSTANCE.itens(app);
        assertEquals(2, fila.size());
        // The kept items stay in their original order, check-in before text.
        assertEquals("checkin", fila.get(0).getRota());
        assertEquals("recados/enviar", fila.get(1).getRota());
        assertFalse(arquivo.exists());
        // Items remain: the worker answered retry.
        assertEquals(WorkInfo.State.ENQUEUED, trabalho().getState());
        // One attempt has run, and the worker's retry result left the work ENQUEUED.
        assertEquals(1, trabalho().getRunAttemptCount());

        // A failure code of 0 clears the forced failure for that route.
        servidor.setFalha("checkin", 0);
        servidor.setFalha("recados/enviar", 0);
        WorkManager.runPendingForTesting(20_000);
        assertEquals(0, FilaOffline.INSTANCE.quantidade(app));
        // Only the check-in that finally succeeded counts as received; the 429 attempt is not
        // among checkins().
        assertEquals(1, servidor.checkins().size());
        assertEquals("Oi", servidor.mensagens().get(0).getString("corpo"));
        assertEquals(WorkInfo.State.SUCCEEDED, trabalho().getState());
    }
}
