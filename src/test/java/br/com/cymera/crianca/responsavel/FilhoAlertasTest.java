package br.com.cymera.crianca.responsavel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.net.*;
import android.os.*;
import android.view.*;
import android.widget.TextView;

import br.com.cymera.crianca.R;

import java.time.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import api.ApiClient;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import standin.BackendStandIn;

/** The guardian's child screen and alerts list: a logged-in guardian, child 101 with a last position and an open SOS. */
@RunWith(RobolectricTestRunner.class)
public class FilhoAlertasTest {
    private BackendStandIn server;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<?> controller;

    @Before
    public void setUp() throws Exception {
        server = entrar(app);
        // Posted after the panel cache was loaded, so the cache does not contain it.
        server.sosDaCrianca("botao", null, null);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        // Stopped even when a test never started the siren.
        SireneResp.INSTANCE.parar(app);
        server.stop();
        System.clearProperty(ApiClient.BASE_PROPERTY);
    }

    @Test
    public void assumirCalaASireneEFechaOSos() throws Exception {
        SireneResp.INSTANCE.tocar(app);
        assertTrue(vibrando(app));
        FilhoActivity tela = abrirFilho();
        achar(tela, R.string.resp_assumir).performClick();
        // Checked right after the click, with no wait: taking over silences the siren straight
        // away.
        assertFalse(vibrando(app));
        mostra(tela, R.string.resp_assumir_ok);
        assertEquals("aceito", server.sosRecebidos().get(0).getString("status"));
    }

    @Test
    public void sireneSemSomParaSozinhaNoFimDaJanela() throws Exception {
        // Robolectric's player has no alarm sound here, so only the vibration and the volume run.
        // The watchdogs of earlier tests' sirens (stopped in tearDown) end within a second.
        Thread.sleep(1_100);
        android.media.AudioManager am = app.getSystemService(android.media.AudioManager.class);
        // Volume is set to 2 before the siren starts; the siren must leave it at 2 once it stops.
        am.setStreamVolume(android.media.AudioManager.STREAM_ALARM, 2, 0);
        SireneResp.INSTANCE.tocar(app);
        assertTrue(vibrando(app));
        // The two-minute window, cut short.
        java.lang.reflect.Field fim = SireneResp.class.getDeclaredField("pararEm");
        fim.setAccessible(true);
        // 300 ms from now, so the siren's watchdog stops it almost at once.
        fim.setLong(null, System.currentTimeMillis() + 300);
        esperar("a vibracao parada", () -> !vibrando(app));
        assertEquals(2, am.getStreamVolume(android.media.AudioManager.STREAM_ALARM));
    }

    @Test
    public void localizarPedeAPosicaoEConfereEm25s() throws Exception {
        FilhoActivity tela = abrirFilho();
        achar(tela, R.string.resp_localizar).performClick();
        mostra(tela, R.string.resp_localizar_enviado);
        assertEquals("101", server.comandos().get(0).getString("crianca_id"));
        assertEquals("localizar", server.comandos().get(0).getString("tipo"));
        // The seeded position is old: 25 s later nothing new.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        mostra(tela, R.string.resp_pos_sem_novidade);

        // The child answers the next request with a fresh fix.
        achar(tela, R.string.resp_localizar).performClick();
        mostra(tela, R.string.resp_localizar_enviado);
        // Plays the child's part: a location post signed with the device token.
        assertTrue(ApiClient.post("loc", new JSONObject().put("device_token", server.novoDeviceToken())
                .put("lat", -23.561).put("lng", -46.656).put("precisao_m", 9.0)).ok);
        String capturado = server.crianca().getJSONObject("localizacao").getString("capturado_em");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        // The message carries the fix's capture time as hh:mm.
        mostra(tela, R.string.resp_pos_atualizada, Horario.hhmm(capturado));
        // The check also wrote the new fix into the guardian's local cache for child 101.
        JSONObject cache = new RespStore(app).filho("101").getJSONObject("localizacao");
        assertEquals(-23.561, cache.getDouble("lat"), 1e-9);
        assertEquals(capturado, cache.getString("capturado_em"));
    }

    @Test
    public void semInternetOuComFalhaNadaMuda() throws Exception {
        FilhoActivity tela = abrirFilho();
        comInternet(app, false);
        achar(tela, R.string.resp_assumir).performClick();
        // Offline, the screen shows its no-internet text and sends nothing.
        mostra(tela, R.string.resp_assumir_sem_internet);
        achar(tela, R.string.resp_localizar).performClick();
        mostra(tela, R.string.resp_localizar_sem_internet);

        comInternet(app, true);
        server.setFalha("sos/aceitar", 500);
        server.setFalha("comando/enviar", 404);
        achar(tela, R.string.resp_assumir).performClick();
        mostra(tela, R.string.resp_assumir_falhou, "falha simulada (http 500)");
        achar(tela, R.string.resp_localizar).performClick();
        mostra(tela, R.string.resp_localizar_recusado, "falha simulada (http 404)");
        // The failed take-over left the SOS open.
        assertEquals("aberto", server.sosRecebidos().get(0).getString("status"));
        // No check follows a refused request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        // A refused locate request schedules no later "ao-vivo" check.
        assertTrue(server.pedidos().stream().noneMatch(p -> p.optString("rota").equals("ao-vivo")));
    }

    @Test
    public void mapaLigacaoEConversa() throws Exception {
        FilhoActivity tela = abrirFilho();
        achar(tela, R.string.resp_abrir_mapa).performClick();
        Intent mapa = shadowOf(tela).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mapa.getAction());
        // The map intent is a geo URI that starts with the seeded coordinates.
        assertTrue(mapa.getDataString(), mapa.getDataString().startsWith("geo:-23.55052,-46.633308"));

        // CALL_PHONE is asked for once; the answer places the call to the chip.
        achar(tela, R.string.resp_ligar).performClick();
        // Clicking call asks for CALL_PHONE instead of dialling straight away.
        ShadowActivity.PermissionsRequest pedido = shadowOf(tela).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, pedido.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // 0 is PackageManager.PERMISSION_GRANTED, so the screen places the call.
        tela.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{0});
        Intent chamada = shadowOf(tela).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, chamada.getAction());
        // The scheme-specific part of the call URI is the child's number.
        assertEquals("+5511987650001", chamada.getData().getSchemeSpecificPart());

        achar(tela, R.string.resp_conversar, "Ana").performClick();
        Intent conversa = shadowOf(tela).getNextStartedActivity();
        assertEquals(ConversaRespActivity.class.getName(), conversa.getComponent().getClassName());
        assertEquals("101", conversa.getStringExtra("crianca_id"));
    }

    @Test
    public void alertasDoServidorComONaoLidoEmDestaque() throws Exception {
        AlertasActivity tela = abrir(AlertasActivity.class, new Intent(app, AlertasActivity.class));
        // The title combines the SOS text with the kind of trigger, "botao" here.
        esperar("o alerta do SOS", () -> textos(tela).contains("Pedido de socorro (botao)"));
        // The unread alert's label gets a different text colour from a read one.
        assertEquals(0xFF7A5200, achar(tela, "SOS").getCurrentTextColor());
        assertTrue(textos(tela).stream().anyMatch(t -> t.startsWith("Ana Souza · ")));
    }

    @Test
    public void alertasJuntaOsFilhosDoMaisNovoAteQuarenta() throws Exception {
        // Offline, the screen can draw only from the cache written below.
        comInternet(app, false);
        long base = Instant.parse("2025-03-01T10:00:00Z").toEpochMilli();
        JSONArray criancas = new JSONArray();
        for (int c = 0; c < 2; c++) {
            // Child 0 has the even minutes, child 1 the odd ones, each listed oldest first.
            JSONArray alertas = new JSONArray();
            // m starts at c and steps by 2 below 46: child 0 gets 0 to 44, child 1 gets 1 to 45,
            // 23 alerts each.
            for (int m = c; m < 46; m += 2) {
                // Only A44 is unread.
                alertas.put(new JSONObject().put("titulo", "A" + m).put("lido", m != 44)
                        .put("criado_em", Instant.ofEpochMilli(base + m * 60_000L).toString()));
            }
            criancas.put(new JSONObject().put("crianca_id", "10" + c).put("nome", "F" + c).put("alertas", alertas));
        }
        // Writes the panel JSON straight into the cache in place of a server load.
        new RespStore(app).setPainelJson(new JSONObject().put("criancas", criancas).toString());

        AlertasActivity tela = abrir(AlertasActivity.class, new Intent(app, AlertasActivity.class));
        List<String> titulos = new ArrayList<>();
        for (String t : textos(tela)) if (t.matches("A\\d+")) titulos.add(t);
        // 46 alerts merged, newest first, and cut to 40: A45 down to A6, since 45 − 39 = 6.
        assertEquals(40, titulos.size());
        assertEquals(List.of("A45", "A44", "A43"), titulos.subList(0, 3));
        assertEquals("A6", titulos.get(39));
        // Unread A44 and read A45 show different text colours.
        assertEquals(0xFF7A5200, achar(tela, "A44").getCurrentTextColor());
        assertEquals(0xFF0B1220, achar(tela, "A45").getCurrentTextColor());
    }

    private FilhoActivity abrirFilho() throws Exception {
        FilhoActivity tela = abrir(FilhoActivity.class, FilhoActivity.Companion.intent(app, "101", "Ana Souza"));
        // The refresh of onResume brings the SOS posted after the panel's last load.
        esperar("o SOS", () -> achar(tela, R.string.resp_assumir).getVisibility() == View.VISIBLE);
        return tela;
    }

    private <T extends Activity> T abrir(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        // Only the screen opened last is kept for tearDown.
        controller = c;
        return c.get();
    }

    // ---- shared with VigiaSmsTest --------------------------------------------------------------

    /** Stand-in up, the phone online, the guardian logged in and the panel's cache loaded. */
    static BackendStandIn entrar(Application app) throws Exception {
        BackendStandIn s = BackendStandIn.start(0);
        System.setProperty(ApiClient.BASE_PROPERTY, s.baseUrl());
        comInternet(app, true);
        assertTrue(Sessao.INSTANCE.login(app, "maria@familia.example", "guardiao123").getOk());
        // The panel load must report OK, or the tests that depend on the cache fail here.
        assertEquals(PainelActivity.Tipo.OK, PainelActivity.Companion.atualizarCache(app).getTipo());
        return s;
    }

    static void comInternet(Application app, boolean sim) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        // Online here means only the internet capability, with no transport added.
        if (sim) shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    static boolean vibrando(Application app) {
        return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
    }

    static List<TextView> vistas(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        // The loop test includes instanceof, so a view that is not a group has no children to
        // visit; the order is pre-order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) vistas(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static List<String> textos(Activity a) {
        return vistas(a.getWindow().getDecorView(), new ArrayList<>()).stream().map(t -> t.getText().toString()).collect(Collectors.toList());
    }

    static TextView achar(Activity a, String texto) {
        // First match by exact text; the AssertionError names the missing text.
        return vistas(a.getWindow().getDecorView(), new ArrayList<>()).stream()
                .filter(t -> t.getText().toString().equals(texto)).findFirst().orElseThrow(() -> new AssertionError("sem " + texto));
    }

    static TextView achar(Activity a, int id, Object... args) {
        // Formats the resource with args, then matches the result exactly.
        return achar(a, a.getString(id, args));
    }

    /** Waits until the screen shows the string. */
    static void mostra(Activity a, int id, Object... args) throws InterruptedException {
        String t = a.getString(id, args);
        esperar(t, () -> textos(a).contains(t));
    }

    static void esperar(String oque, BooleanSupplier condicao) throws InterruptedException {
        // A 15 s wall-clock deadline, sleeping 20 ms between main-looper runs.
        for (long fim = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < fim; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
        }
        fail("esperando " + oque);
    }
}
