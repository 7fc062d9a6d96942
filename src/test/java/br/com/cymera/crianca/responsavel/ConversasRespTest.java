package br.com.cymera.crianca.responsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Telephony;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import br.com.cymera.crianca.R;
import br.com.cymera.crianca.mensagens.GravadorAudio;
import br.com.cymera.crianca.mensagens.RecadosApi;
import br.com.cymera.crianca.sos.ShadowSmsComChip;
import com.android.internal.telephony.GsmAlphabet;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import api.ApiClient;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;
import prefs.AppPrefs;
import standin.BackendStandIn;

/**
 * The guardian's conversations against the backend stand-in: the list and the conversation screen
 * from their real starts, and the send queue (FilaEnvio) that carries every answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSmsComChip.class)
public class ConversasRespTest {
    private BackendStandIn server;
    private Application app;
    /**
     * Every controller opened through abrir, kept so tearDown can take each one down and no
     * activity outlives its test.
     */
    private final List<ActivityController<?>> telas = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = BackendStandIn.start(0);
        // The base URL is read from this property on each call: the queue test later swaps it for
        // an unreachable address and back.
        System.setProperty(ApiClient.BASE_PROPERTY, server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // Tests start online; those that need to be offline switch the network off themselves.
        comInternet(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Failing here stops the test at setup, since every guardian route below needs the
        // session.
        assertTrue(Sessao.INSTANCE.login(app, "maria@familia.example", "guardiao123").getOk());
        // The child's phone (same APK, paired) talks through its own RecadosApi.
        new AppPrefs(app).prefs.edit().putString(AppPrefs.DEVICE_TOKEN, server.novoDeviceToken()).commit();
    }

    @After
    public void tearDown() {
        // Pause, stop, then destroy, in lifecycle order, for every screen this test opened.
        for (ActivityController<?> c : telas) c.pause().stop().destroy();
        server.stop();
        System.clearProperty(ApiClient.BASE_PROPERTY);
    }

    @Test
    public void avisoDeNaoLidasLevaAConversaERespondeComTextoEAudio() throws Exception {
        // The child's side creates the conversation through its own API, using the device token
        // stored in setUp.
        String conversa = RecadosApi.INSTANCE.conversaPadraoBloqueante(app);
        assertTrue(RecadosApi.INSTANCE.enviarTexto(app, conversa, "Mae, cheguei na escola").ok);
        // 2048 zero bytes declared as 3 seconds; the content is never played back, only the
        // declared duration is shown.
        assertTrue(RecadosApi.INSTANCE.enviarAudio(app, conversa, new byte[2048], 3).ok);

        // The watch pulse sees the unread messages and notifies; the notice opens the list.
        PulsoResponsavel.INSTANCE.executar(app, "teste");
        // destinoDoAviso fails at once if the watch pulse posted no notice under NOTIF_RECADO.
        MensagensRespActivity lista = abrir(MensagensRespActivity.class, destinoDoAviso(AvisosResp.NOTIF_RECADO));
        // The card shows 2 unread (the text plus the audio) and previews the newest message, which
        // is the audio.
        esperar("o cartao da conversa", () -> textos(lista).containsAll(List.of("Ana Souza",
                txt(R.string.resp_conv_nao_lidas, 2), "Áudio (3 s)")));
        // Message index 1 is the audio, so the card's time is the short form of the newest
        // message's creation time.
        assertTrue(textos(lista).contains(Horario.curto(Horario.ms(server.mensagens().get(1).getString("criado_em")))));
        // The name is a plain TextView; clicarAcima climbs to the clickable card that holds it.
        clicarAcima(porTexto(lista, "Ana Souza"));
        ConversaRespActivity tela = abrir(ConversaRespActivity.class, shadowOf(lista).getNextStartedActivity());
        esperar("os recados do filho", () -> textos(tela).containsAll(List.of("Mae, cheguei na escola",
                txt(R.string.msg_audio_rotulo, 3))));

        // The child's audio plays from its bubble.
        long idAudio = server.mensagens().get(1).getLong("id");
        // The audio URL is derived from the API base: "/api/gk/" becomes "/files/audio/", then the
        // id and ".m4a" are appended; id 7 gives ".../files/audio/7.m4a".
        String url = server.baseUrl().replace("/api/gk/", "/files/audio/") + idAudio + ".m4a";
        // The shadow player needs media info registered for a data source before it can prepare
        // it; 3000 ms matches the 3 s clip.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        clicarAcima(porTexto(tela, txt(R.string.msg_audio_rotulo, 3)));
        esperar("o audio tocando", () -> tocando(tela) != null && tocando(tela).isPlaying());
        // Confirms the bubble played exactly the derived URL and not some other source.
        assertEquals(DataSource.toDataSource(url), shadowOf(tocando(tela)).getDataSource());

        // Dictation fills the field; Enviar sends it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A recognition service must be registered for the speech interface, or the recognizer has
        // no service to bind to.
        ComponentName reconhecedor = new ComponentName("com.exemplo.fala", "com.exemplo.fala.Servico");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(reconhecedor);
        shadowOf(app.getPackageManager()).addIntentFilterForService(reconhecedor, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        porTexto(tela, txt(R.string.msg_falar)).performClick();
        Bundle ouvido = new Bundle();
        ouvido.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("Oi filha, que bom!")));
        // Delivers the dictated text as the recognizer's result list; its first entry fills the
        // field.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(ouvido);
        // The result reaches the field through the main looper, so it has to run before the field
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Oi filha, que bom!", campo(tela).getText().toString());
        porTexto(tela, txt(R.string.msg_enviar)).performClick();
        // doResponsavel keeps only messages whose author starts with "responsavel:", so the
        // child's own messages never match.
        esperar("o texto no servidor", () -> !doResponsavel("texto").isEmpty());
        // Holds the record button for 4 s, which becomes the audio's stated length.
        gravar(tela, 4);
        esperar("o audio no servidor", () -> !doResponsavel("audio").isEmpty());

        // The child's side reads both answers from the same conversation.
        List<RecadosApi.Mensagem> vistas = RecadosApi.INSTANCE.abrir(app, conversa, 60).getMensagens();
        // getSouEu is false for both because the child reads them from its own side of the
        // conversation.
        assertTrue(vistas.stream().anyMatch(m -> "Oi filha, que bom!".equals(m.getCorpo()) && !m.getSouEu()));
        assertTrue(vistas.stream().anyMatch(m -> m.getTemAudio() && !m.getSouEu() && m.getAudioSeg() == 4));
    }

    @Test
    public void semConversaOPainelEOFilhoAbremAConversaDireta() throws Exception {
        PainelActivity painel = abrir(PainelActivity.class, new Intent(app, PainelActivity.class));
        esperar("o filho no painel", () -> textos(painel).contains("Ana Souza"));
        porTexto(painel, txt(R.string.resp_mensagens)).performClick();
        // proxima skips other started intents until it finds one for this class.
        MensagensRespActivity lista = abrir(MensagensRespActivity.class, proxima(painel, MensagensRespActivity.class));
        clicarAcima(porTexto(lista, txt(R.string.resp_conversar, "Ana")));
        // Kept but not opened; it is compared below with the intent from the child's screen.
        Intent doCartao = shadowOf(lista).getNextStartedActivity();

        // The child's screen has the same way in.
        clicarAcima(porTexto(painel, "Ana Souza"));
        FilhoActivity filho = abrir(FilhoActivity.class, proxima(painel, FilhoActivity.class));
        porTexto(filho, txt(R.string.resp_conversar, "Ana")).performClick();
        Intent doFilho = proxima(filho, ConversaRespActivity.class);
        // Both ways in carry only the child id and no conversation id, so the screen itself has to
        // create the conversation.
        for (Intent i : List.of(doCartao, doFilho)) {
            assertEquals(null, i.getStringExtra(ConversaRespActivity.EXTRA_CONVERSA));
            assertEquals("101", i.getStringExtra(ConversaRespActivity.EXTRA_CRIANCA));
        }

        ConversaRespActivity tela = abrir(ConversaRespActivity.class, doFilho);
        esperar("a conversa vazia", () -> textos(tela).contains(txt(R.string.msg_vazio)) && rotas().contains("recados/abrir"));
        // The direct conversation must be created before it is opened; the failure message shows
        // the whole route list.
        assertTrue(rotas().toString(), rotas().indexOf("recados/direta") >= 0
                && rotas().indexOf("recados/direta") < rotas().indexOf("recados/abrir"));
    }

    @Test
    public void semInternetORecadoPorSmsERespondidoEVaiNaProximaDrenagem() throws Exception {
        // Loads the panel cache while still online; the offline steps below have only this cache
        // to work from.
        PainelActivity.Companion.atualizarCache(app);
        comInternet(false);
        // SMS permissions and a ready SIM put the reply on the SMS path instead of leaving it
        // unsent.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.BROADCAST_SMS);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        // ENVIADOS is static and outlives each test, so it is emptied before counting.
        ShadowSmsComChip.ENVIADOS.clear();
        // A single-PDU incoming SMS in 3gpp format, built by pdu below.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu("+5511987650001", "GUARDIAO MSG de Ana: Acabou a bateria do tablet")})
                .putExtra("format", "3gpp"));
        // The receiver runs on the main looper, so it must idle before the notice exists.
        shadowOf(Looper.getMainLooper()).idle();

        ConversaRespActivity tela = abrir(ConversaRespActivity.class, destinoDoAviso(AvisosResp.NOTIF_RECADO));
        esperar("o recado por SMS", () -> textos(tela).contains("Acabou a bateria do tablet")
                && textos(tela).contains(txt(R.string.resp_conv_sem_internet)));
        campo(tela).setText("Ja vou te buscar");
        porTexto(tela, txt(R.string.msg_enviar)).performClick();
        // While offline the reply's bubble ends with the SMS label and the pending label, joined
        // by " · ".
        esperar("a resposta pendente", () -> textos(tela).stream().anyMatch(t -> t.endsWith(
                txt(R.string.msg_por_sms) + " · " + txt(R.string.msg_pendente))));
        assertEquals("+5511987650001", ShadowSmsComChip.ENVIADOS.get(0).getDestinationAddress());
        assertTrue(String.join("", ShadowSmsComChip.ENVIADOS.get(0).getParts()).contains("Ja vou te buscar"));
        // The reply was both sent by SMS and queued for the server.
        assertEquals(1, new RespStore(app).fila().length());
        assertTrue(rotas().isEmpty());

        // Back online: the next drain opens the conversation first, then sends the answer.
        comInternet(true);
        // Index 0 is the conversation screen, the only one this test opened; pausing and resuming
        // it starts the next drain.
        telas.get(0).pause().resume();
        esperar("a resposta no servidor", () -> !doResponsavel("texto").isEmpty());
        // The queued item has no conversation id, so the drain opens the direct conversation
        // before sending.
        assertEquals(List.of("recados/direta", "recados/enviar"), rotas().subList(0, 2));
        assertEquals("Ja vou te buscar", doResponsavel("texto").get(0).getString("corpo"));
        esperar("a bolha confirmada", () -> textos(tela).contains("Ja vou te buscar")
                && textos(tela).stream().noneMatch(t -> t.endsWith(txt(R.string.msg_pendente))));
        // The confirmed bubble replaces the pending one rather than appearing next to it.
        assertEquals(1, textos(tela).stream().filter("Ja vou te buscar"::equals).count());
        assertEquals(0, new RespStore(app).fila().length());
    }

    @Test
    public void filaEnviaEmOrdemAbrindoAConversaQuandoFalta() throws Exception {
        String conversa = RecadosApi.INSTANCE.conversaPadraoBloqueante(app);
        FilaEnvio f = FilaEnvio.INSTANCE;
        RespStore store = new RespStore(app);
        // The first two items have no conversation id; the third already has one.
        store.enfileirar(f.itemTexto(null, "101", "primeiro", f.novoId()));
        store.enfileirar(f.itemAudio(null, "101", audio(), 5, f.novoId()));
        store.enfileirar(f.itemTexto(conversa, "101", "terceiro", f.novoId()));
        int antes = rotas().size();

        // drenar returns how many items it sent.
        assertEquals(3, f.drenar(app));
        // "recados/direta" comes before each item without a conversation, twice here, and not
        // before the third.
        assertEquals(List.of("recados/direta", "recados/enviar", "recados/direta", "recados/audio/enviar", "recados/enviar"),
                rotas().subList(antes, rotas().size()));
        List<JSONObject> msgs = server.mensagens();
        assertEquals(List.of("primeiro", "audio", "terceiro"), List.of(msgs.get(0).optString("corpo"),
                msgs.get(1).optString("tipo"), msgs.get(2).optString("corpo")));
        assertEquals(0, store.fila().length());
    }

    @Test
    public void recadoEnfileiradoDuranteADrenagemFicaNaFila() throws Exception {
        String conversa = RecadosApi.INSTANCE.conversaPadraoBloqueante(app);
        FilaEnvio f = FilaEnvio.INSTANCE;
        RespStore store = new RespStore(app);
        store.enfileirar(f.itemTexto(conversa, "101", "primeiro", "id-1"));
        // While the drain waits on the server, the guardian queues another answer.
        JSONObject segundo = f.itemTexto(conversa, "101", "segundo", "id-2");
        server.aoReceber("recados/enviar", () -> store.enfileirar(segundo));

        // The drain sends only the one item it started with.
        assertEquals(1, f.drenar(app));
        // The late item stays in the queue with 0 tries; the next drain sends it.
        assertEquals(List.of("id-2:0"), fila(store));
        assertEquals(1, f.drenar(app));
        assertEquals(0, store.fila().length());
        assertEquals("segundo", server.mensagens().get(1).getString("corpo"));
    }

    @Test
    public void filaGuardaSemRedeETransitoriasEDescartaRecusas() throws Exception {
        String conversa = RecadosApi.INSTANCE.conversaPadraoBloqueante(app);
        FilaEnvio f = FilaEnvio.INSTANCE;
        RespStore store = new RespStore(app);
        JSONObject a = f.itemTexto(conversa, "101", "a", "id-a");
        // Starts at 28 tries so that two more transient failures reach the limit.
        JSONObject b = f.itemTexto(conversa, "101", "b", "id-b").put("tentativas", 28);
        String arquivo = audio();
        JSONObject c = f.itemAudio(conversa, "101", arquivo, 2, "id-c");
        JSONObject d = f.itemTexto(null, "999", "d", "id-d");
        for (JSONObject i : List.of(a, b, c, d)) {
            // Each item gets a pending local bubble so the state it ends in can be read back with
            // local.
            store.guardarMsgLocal(new JSONObject().put("id_local", i.getString("id_local")).put("minha", true).put("estado", "pendente"));
            store.enfileirar(i);
        }

        // 5xx and 429 are transient: kept with one more try; an unknown child is refused at once.
        server.setFalha("recados/enviar", 500);
        server.setFalha("recados/audio/enviar", 429);
        assertEquals(0, f.drenar(app));
        // a and c count one more try and b reaches 29; d has left the queue.
        assertEquals(List.of("id-a:1", "id-b:29", "id-c:1"), fila(store));
        // The refusal marks d's bubble "falhou" on the first try.
        assertEquals("falhou", local(store, "id-d"));
        // The 30th transient failure drops the item; the audio goes through and leaves the disk.
        server.setFalha("recados/audio/enviar", 0);
        // b fails a 30th time and is dropped; c goes through, so only one item is sent.
        assertEquals(1, f.drenar(app));
        assertEquals(List.of("id-a:2"), fila(store));
        assertEquals("falhou", local(store, "id-b"));
        // A sent item's local record is gone, so local returns null rather than a state.
        assertEquals(null, local(store, "id-c"));
        assertTrue(!new File(arquivo).exists());

        // No network, or a server out of reach: kept as it was, no try counted.
        server.setFalha("recados/enviar", 0);
        comInternet(false);
        int pedidos = server.pedidos().size();
        assertEquals(0, f.drenar(app));
        // With no network the drain makes no request at all.
        assertEquals(pedidos, server.pedidos().size());
        comInternet(true);
        // Port 1 on loopback refuses the connection; as the checks below show, the try count stays
        // unchanged.
        System.setProperty(ApiClient.BASE_PROPERTY, "http://127.0.0.1:1/api/gk/");
        assertEquals(0, f.drenar(app));
        assertEquals(List.of("id-a:2"), fila(store));

        System.setProperty(ApiClient.BASE_PROPERTY, server.baseUrl());
        assertEquals(1, f.drenar(app));
        assertEquals(List.of(), fila(store));
        assertEquals("a", doResponsavel("texto").get(0).getString("corpo"));
    }

    // ---- helpers -------------------------------------------------------------------------------

    private <T extends Activity> T abrir(Class<T> cls, Intent intent) {
        // A null intent means the screen was never started; this fails before the intent is used.
        assertNotNull("a tela aberta", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, so it has loaded by the time
        // it is returned.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        telas.add(c);
        return c.get();
    }

    private String txt(int id, Object... args) {
        return app.getString(id, args);
    }

    private Intent destinoDoAviso(int id) {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        assertNotNull("o aviso " + id, n);
        // The intent saved inside the notice's PendingIntent, which is what tapping it would
        // start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private Intent proxima(Activity de, Class<?> cls) {
        // Each call takes the next intent out of the shadow's queue, so intents skipped here are
        // used up; intents with no component are passed over.
        for (Intent i; (i = shadowOf(de).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) return i;
        }
        throw new AssertionError("nao abriu " + cls.getSimpleName());
    }

    private String audio() throws Exception {
        // Created in the cache dir; the queue tests check that a sent audio's file is deleted.
        File f = File.createTempFile("resp", ".m4a", app.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            // 1500 zero bytes: only the file's existence and size matter.
            out.write(new byte[1500]);
        }
        return f.getAbsolutePath();
    }

    private static List<String> fila(RespStore store) {
        List<String> out = new ArrayList<>();
        JSONArray arr = store.fila();
        for (int i = 0; i < arr.length(); i++) {
            // One "id:tries" string per item, for example "id-b:29".
            out.add(arr.optJSONObject(i).optString("id_local") + ":" + arr.optJSONObject(i).optInt("tentativas"));
        }
        return out;
    }

    private static String local(RespStore store, String idLocal) {
        // Returns null when no local record has this id, which is different from a record in state
        // "falhou".
        for (JSONObject m : store.msgsLocais()) if (idLocal.equals(m.optString("id_local"))) return m.optString("estado");
        return null;
    }

    /** An SMS-DELIVER PDU from {@code de} (international number) with a GSM 7-bit body. */
    public static byte[] pdu(String de, String texto) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Digits only, once the plus sign is gone.
        String n = de.replace("+", "");
        // The length byte is the number of digits, n.length(), not the number of bytes that
        // follow.
        o.write(new byte[]{0x00, 0x04, (byte) n.length(), (byte) 0x91});
        for (int i = 0; i < n.length(); i += 2) {
            // Digits go two to a byte, swapped: "12345" gives 0x21, 0x43, then 0xF5, with 0xF
            // filling the high half when the count is odd.
            int alto = i + 1 < n.length() ? n.charAt(i + 1) - '0' : 0xF;
            o.write((alto << 4) | (n.charAt(i) - '0'));
        }
        o.write(new byte[]{0x00, 0x00, 0x52, 0x10, 0x01, 0x21, 0x43, 0x00, 0x00});
        // The body is packed into GSM 7-bit characters by the platform's own encoder.
        o.write(GsmAlphabet.stringToGsm7BitPacked(texto));
        return o.toByteArray();
    }

    private List<JSONObject> doResponsavel(String tipo) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : server.mensagens()) {
            if (m.optString("autor").startsWith("responsavel:") && tipo.equals(m.optString("tipo"))) out.add(m);
        }
        return out;
    }

    private List<String> rotas() {
        List<String> out = new ArrayList<>();
        // Only recados routes are kept, so login or panel calls never shift the indices the tests
        // compare.
        for (JSONObject p : server.pedidos()) if (p.optString("rota").startsWith("recados/")) out.add(p.optString("rota"));
        return out;
    }

    /** Holds the record button for {@code seg} seconds; the shadow recorder writes nothing, so the test does. */
    private void gravar(ConversaRespActivity tela, int seg) throws Exception {
        // Granted before the button is touched, so pressing it can start the recorder.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View botao = porTexto(tela, txt(R.string.msg_gravar));
        toque(botao, MotionEvent.ACTION_DOWN);
        // The recorder exists only after ACTION_DOWN, so the field is read after the touch.
        Object gravador = privado(ConversaRespActivity.class, tela, "gravador");
        assertNotNull(gravador);
        // The shadow recorder leaves its file empty; 3000 bytes are written so the upload has
        // content.
        try (FileOutputStream out = new FileOutputStream((File) privado(GravadorAudio.class, gravador, "arquivo"))) {
            out.write(new byte[3000]);
        }
        // Moving the main looper clock forward 4 s makes the measured hold equal seg.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seg));
        // Releasing the button ends the recording and sends it.
        toque(botao, MotionEvent.ACTION_UP);
    }

    private static MediaPlayer tocando(ConversaRespActivity tela) {
        return (MediaPlayer) privado(ConversaRespActivity.class, tela, "player");
    }

    private static Object privado(Class<?> cls, Object dono, String nome) {
        try {
            // getDeclaredField looks only at the class itself, not its superclasses, which is why
            // the owning class is passed in.
            Field f = cls.getDeclaredField(nome);
            f.setAccessible(true);
            return f.get(dono);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static EditText campo(Activity tela) {
        // The first EditText in depth-first order; orElseThrow fails when the screen has none.
        return (EditText) todas(tela).stream().filter(v -> v instanceof EditText).findFirst().orElseThrow();
    }

    /** The active network with (wifi, internet) or without internet; the child's messages screen uses it too. */
    public static void comInternet(boolean sim) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Capabilities start empty, which is what "no internet" means here.
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        if (sim) {
            // Online means a wifi transport plus the internet capability.
            shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        // Replaces the capabilities of the current active network.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    private static void toque(View v, int acao) {
        long agora = SystemClock.uptimeMillis();
        // Down time and event time are the same, at a point inside the view.
        MotionEvent e = MotionEvent.obtain(agora, agora, acao, 10f, 10f, 0);
        v.dispatchTouchEvent(e);
        // MotionEvent instances are pooled and are given back once dispatched.
        e.recycle();
    }

    /** Clicks the first clickable view holding {@code v} (a card or a bubble). */
    private static void clicarAcima(View v) {
        while (!v.isClickable()) v = (View) v.getParent();
        // Clicks the first ancestor that accepts clicks, or the view itself.
        v.performClick();
    }

    private static TextView porTexto(Activity tela, String texto) {
        // Exact match, first in depth-first order, so a duplicate text further down is never
        // returned.
        for (View v : todas(tela)) if (v instanceof TextView && texto.equals(((TextView) v).getText().toString())) return (TextView) v;
        // Lists every text on screen so a failure shows what was actually there.
        throw new AssertionError("sem \"" + texto + "\" em " + textos(tela));
    }

    private static List<String> textos(Activity tela) {
        List<String> out = new ArrayList<>();
        for (View v : todas(tela)) if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        return out;
    }

    private static List<View> todas(Activity tela) {
        List<View> out = new ArrayList<>();
        // The decor view is the window's root, so dialogs placed in the content and the action bar
        // are included.
        juntar(tela.getWindow().getDecorView(), out);
        return out;
    }

    private static void juntar(View v, List<View> out) {
        out.add(v);
        // Pre-order: a parent comes before its children.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) juntar(((ViewGroup) v).getChildAt(i), out);
    }

    /** Runs the main looper until the condition holds; the calls run on IO threads. */
    private static void esperar(String oque, BooleanSupplier condicao) throws InterruptedException {
        // A 15 s wall-clock deadline, not looper time.
        long fim = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < fim) {
            // Runs what has been posted to the main thread, including results that IO threads
            // handed back.
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
            // The sleep lets the background threads move between checks.
            Thread.sleep(25);
        }
        // Names the condition that never held.
        fail("esperando " + oque);
    }
}
