/*
 * Drives the child's MensagensActivity under Robolectric against a local test server started for
 * each test. setUp stores a device token issued by that server and switches connectivity on
 * through ConversasRespTest.comInternet. Each test opens the screen with abrir and then polls
 * esperar while the screen's own executor talks to the server. Assertions read the server's
 * recorded messages and routes, the texts inside tela.lista, the notice tela.aviso, shadow SMS,
 * media player and permission state, and the FilaOffline and CaixaLocal singletons. tearDown copes
 * with tests that never open the screen and with tests that already closed it.
 */
package br.com.cymera.crianca.ui;

import static br.com.cymera.crianca.responsavel.ConversasRespTest.comInternet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.cymera.crianca.R;

import com.android.internal.telephony.ISms;
import br.com.cymera.crianca.mensagens.CaixaLocal;
import br.com.cymera.crianca.mensagens.GravadorAudio;
import br.com.cymera.crianca.mensagens.RecadosApi;
import br.com.cymera.crianca.responsavel.ConversasRespTest;
import br.com.cymera.crianca.sos.ContatosSos;
import br.com.cymera.crianca.sos.FilaOffline;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import prefs.AppPrefs;
import standin.BackendStandIn;

/**
 * The child's messages screen against the backend stand-in: it opens the family conversation,
 * shows the guardian's text and audio, sends a typed text and a quick phrase, falls back to SMS and
 * the offline queue with the server down, records and sends an audio, refuses a too-short one and
 * shows an expired audio as such.
 */
@RunWith(RobolectricTestRunner.class)
public class MensagensActivityTest {
    private BackendStandIn server;
    private Application app;
    private ActivityController<MensagensActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = BackendStandIn.start(0);
        System.setProperty(ApiClient.BASE_PROPERTY, server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // The token comes from the server itself, so the screen's requests are accepted as coming
        // from a paired child.
        new AppPrefs(app).prefs.edit().putString(AppPrefs.DEVICE_TOKEN, server.novoDeviceToken()).commit();
        // Connectivity is on by default; semInternetMostraOAviso switches it off before opening
        // the screen.
        comInternet(true);
    }

    @After
    public void tearDown() {
        // controller is null when no screen was opened, or when a test closed the screen and
        // cleared the field itself.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
        System.clearProperty(ApiClient.BASE_PROPERTY);
    }

    @Test
    public void abreMostraOsRecadosEEnviaTextoEFrase() throws Exception {
        server.enviarRecado(true, "Oi, Ana! Tudo bem?");
        // The first stored message gives the conversation id, and the guardian's audio is then
        // added to that same conversation.
        String conversa = server.mensagens().get(0).getString("conversa");
        audioDoResponsavel(conversa, 4);

        MensagensActivity tela = abrir();
        esperar("os recados do responsavel", () -> textos(tela.lista).contains("Oi, Ana! Tudo bem?")
                && textos(tela.lista).contains("▶ Áudio · 4s"));
        assertEquals(conversa, tela.conversaId);
        assertEquals("Maria Souza", tela.titulo.getText().toString());
        // The notice is hidden once the conversation has loaded without trouble.
        assertEquals(View.GONE, tela.aviso.getVisibility());

        // Escrever abre o painel; Teclado abre o dialogo de escrita.
        botao(tela, R.string.msg_escrever).performClick();
        assertEquals(View.VISIBLE, tela.painelTexto.getVisibility());
        botao(tela, R.string.msg_teclado).performClick();
        enviarPeloDialogo("Cheguei na escola");
        esperar("o texto no servidor", () -> corposDaCrianca().contains("Cheguei na escola"));
        esperar("o texto na lista", () -> textos(tela.lista).contains("Cheguei na escola"));

        // Uma frase pronta abre o dialogo ja preenchido.
        botao(tela, R.string.msg_escrever).performClick();
        botao(tela, R.string.msg_frase_1).performClick();
        // The dialog's custom view is the EditText, which is already filled with the chosen
        // phrase.
        EditText campo = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(app.getString(R.string.msg_frase_1), campo.getText().toString());
        // Passing null sends the prefilled phrase unchanged.
        enviarPeloDialogo(null);
        esperar("a frase no servidor", () -> corposDaCrianca().contains(app.getString(R.string.msg_frase_1)));
    }

    @Test
    public void tocaOAudioDoResponsavel() throws Exception {
        server.enviarRecado(true, "Escuta:");
        String conversa = server.mensagens().get(0).getString("conversa");
        audioDoResponsavel(conversa, 4);
        // The audio is the second stored message, after the text sent above.
        long id = server.mensagens().get(1).getLong("id");
        // The file URL is built from the API base by swapping in the audio files path plus the
        // message id and ".m4a". Registering 4000 ms of media info for exactly that URL lets the
        // shadow player prepare and play it.
        String url = server.baseUrl().replace("/api/gk/", "/files/audio/") + id + ".m4a";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(4000, 0));

        MensagensActivity tela = abrir();
        esperar("a bolha do audio", () -> porTexto(tela.lista, "▶ Áudio · 4s") != null);
        ((View) porTexto(tela.lista, "▶ Áudio · 4s").getParent()).performClick();
        // The loading notice appears at once when the bubble is clicked, and it is hidden again
        // once the player is playing.
        assertEquals(app.getString(R.string.msg_audio_carregando), tela.aviso.getText().toString());
        esperar("o audio tocando", () -> tela.player != null && tela.player.isPlaying());
        assertEquals(DataSource.toDataSource(url), shadowOf(tela.player).getDataSource());
        assertEquals(View.GONE, tela.aviso.getVisibility());
    }

    @Test
    public void semServidorVaiPorSmsEFicaNaFila() throws Exception {
        // Contacts, permission and SIM are set up while the server is still running; once it
        // stops, the screen cannot open a conversation and shows that notice.
        prepararSms();
        server.stop();
        MensagensActivity tela = abrir();
        esperar("o aviso de sem conversa", () -> app.getString(R.string.msg_sem_conversa)
                .equals(tela.aviso.getText().toString()));

        // enviarTexto is called directly, skipping the dialog, to send with no server available.
        tela.enviarTexto("Me busca na escola");
        // The notice goes out as a toast (the banner goes back to the screen's state right after).
        esperar("o aviso do SMS", () -> ShadowToast.showedToast(app.getString(R.string.msg_foi_por_sms)));

        // The same text goes two ways: queued under route recados/enviar for a later retry, and
        // sent as an SMS to the first contact.
        List<FilaOffline.Item> fila = FilaOffline.INSTANCE.itens(app);
        assertEquals(1, fila.size());
        assertEquals("recados/enviar", fila.get(0).getRota());
        assertEquals("Me busca na escola", fila.get(0).getCorpo().getString("corpo"));
        SmsManager sms = app.getSystemService(SmsManager.class);
        assertNotNull(sms);
        // The shadow only records multipart sends, so the parts are joined before the text is
        // searched.
        String enviado = String.join("", shadowOf(sms).getLastSentMultipartTextMessageParams().getParts());
        assertTrue(enviado, enviado.contains("Me busca na escola"));
        assertEquals("+5511987650002", shadowOf(sms).getLastSentMultipartTextMessageParams().getDestinationAddress());

        // The list shows the bubble with its footer ending in "por SMS · pendente", because the
        // server has not yet stored the message.
        esperar("a bolha por SMS pendente", () -> {
            List<String> t = textos(tela.lista);
            return t.contains("Me busca na escola") && t.stream().anyMatch(s -> s.endsWith(
                    app.getString(R.string.msg_por_sms) + " · " + app.getString(R.string.msg_pendente)));
        });
    }

    @Test
    public void fecharATelaNaoPerdeOsEnviosJaConfirmados() throws Exception {
        MensagensActivity tela = abrir();
        esperar("a conversa aberta", () -> tela.conversaId != null);
        // The first send waits on the server until the screen is closed; the second waits behind it.
        CountDownLatch fechada = new CountDownLatch(1);
        server.aoReceber("recados/enviar", () -> {
            try {
                fechada.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        tela.enviarTexto("Primeiro");
        tela.enviarTexto("Segundo");
        controller.pause().stop().destroy();
        // Clearing controller keeps tearDown from destroying the screen a second time.
        controller = null;
        fechada.countDown();

        // awaitTermination only returns true after the executor has been shut down and its tasks
        // have finished. Both bodies then arriving in order shows that destroying the screen
        // neither cancels nor reorders sends already queued.
        assertTrue(tela.executor.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals(List.of("Primeiro", "Segundo"), corposDaCrianca());
    }

    @Test
    public void semInternetMostraOAviso() throws Exception {
        comInternet(false);
        MensagensActivity tela = abrir();
        esperar("o aviso de sem internet", () -> app.getString(R.string.msg_sem_internet)
                .equals(tela.aviso.getText().toString()) && tela.aviso.getVisibility() == View.VISIBLE);
    }

    @Test
    public void gravacaoCurtaNaoEnvia() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MensagensActivity tela = abrir();
        esperar("a conversa aberta", () -> tela.conversaId != null);
        // Touch down creates the recorder and relabels the button; releasing straight away gives a
        // recording too short to send, so the notice appears and no upload route is requested.
        toque(tela.botaoGravar, MotionEvent.ACTION_DOWN);
        assertNotNull(tela.gravador);
        assertEquals(app.getString(R.string.msg_falar_ouvindo), tela.botaoGravar.getText().toString());
        toque(tela.botaoGravar, MotionEvent.ACTION_UP);
        assertEquals(app.getString(R.string.msg_curto), tela.aviso.getText().toString());
        assertEquals(app.getString(R.string.msg_gravar), tela.botaoGravar.getText().toString());
        assertFalse(rotasPedidas().contains("recados/audio/enviar"));
    }

    @Test
    public void gravacaoSeguradaChegaAoResponsavel() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MensagensActivity tela = abrir();
        esperar("a conversa aberta", () -> tela.conversaId != null);
        toque(tela.botaoGravar, MotionEvent.ACTION_DOWN);
        // The shadow recorder writes nothing: the test puts the recorded bytes where it records.
        Field arquivo = GravadorAudio.class.getDeclaredField("arquivo");
        arquivo.setAccessible(true);
        try (FileOutputStream out = new FileOutputStream((File) arquivo.get(tela.gravador))) {
            out.write(new byte[3000]);
        }
        // Advancing the main looper by 3 seconds also moves the shadowed clock, which is why the
        // server expects the audio with seg equal to 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        toque(tela.botaoGravar, MotionEvent.ACTION_UP);
        esperar("o audio no servidor", () -> server.mensagens().stream().anyMatch(m ->
                "audio".equals(m.optString("tipo")) && m.optString("autor").startsWith("crianca:") && m.optInt("seg") == 3));
    }

    @Test
    public void permissaoDoMicrofoneEPedidaAntesDeGravar() throws Exception {
        MensagensActivity tela = abrir();
        toque(tela.botaoGravar, MotionEvent.ACTION_DOWN);
        // Without RECORD_AUDIO no recorder is created, and the touch instead requests the
        // permission, with RECORD_AUDIO first in the list.
        assertEquals(null, tela.gravador);
        String[] pedidas = shadowOf(tela).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECORD_AUDIO, pedidas[0]);
    }

    @Test
    public void audioExpiradoNaoToca() throws Exception {
        MensagensActivity tela = abrir();
        esperar("a conversa aberta", () -> tela.conversaId != null && tela.aviso.getVisibility() == View.GONE);
        // The screen's list is replaced with a single audio message built so that it counts as
        // expired, and atualizar redraws the list from it.
        tela.mensagens = List.of(new RecadosApi.Mensagem(7L, "audio", "Maria Souza", false, null, true, 5, true,
                System.currentTimeMillis(), null, false));
        tela.atualizar();
        TextView rotulo = porTexto(tela.lista, app.getString(R.string.msg_audio_expirado));
        assertNotNull(rotulo);
        // The expired label's bubble is not clickable, so no player can be started from it.
        assertFalse(((View) rotulo.getParent()).isClickable());
    }

    /** The guardian's SMS fallback reaches the paired child's phone; a text not from Guardião adds nothing. */
    @Test
    public void smsDoResponsavelViraRecadoPorSms() throws Exception {
        MensagensActivity tela = abrir();
        // The SMS_RECEIVED broadcasts below are sent by the app itself, so it is granted the
        // permission carried by such system broadcasts.
        shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS);
        // A text without the app's prefix must add nothing, and only the prefixed one becomes a
        // message, which the final count of 1 in CaixaLocal confirms.
        sms("Sua fatura chegou: R$ 89,90");
        sms("GUARDIAO MSG de Maria Souza: Estou chegando na escola");
        esperar("o recado por SMS", () -> porTexto(tela.lista, "Estou chegando na escola") != null);
        ViewGroup bolha = (ViewGroup) porTexto(tela.lista, "Estou chegando na escola").getParent();
        // Within the bubble, child 0 is the author, child 2 is the footer ending in the SMS
        // marker, and the row is aligned to START like other incoming messages.
        assertEquals("Maria Souza", ((TextView) bolha.getChildAt(0)).getText().toString());
        assertTrue(((TextView) bolha.getChildAt(2)).getText().toString().endsWith(app.getString(R.string.msg_por_sms)));
        assertEquals(Gravity.START, ((LinearLayout) bolha.getParent()).getGravity() & Gravity.START);
        assertEquals(1, CaixaLocal.INSTANCE.ler(app).size());
    }

    // ---- helpers -------------------------------------------------------------------------------

    private void sms(String texto) throws Exception {
        // The PDU is built by ConversasRespTest.pdu as coming from the first contact's number;
        // idling the looper delivers the broadcast to the receiver.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{ConversasRespTest.pdu("+5511987650002", texto)}).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MensagensActivity abrir() {
        // setup runs create, start, resume and makes the screen visible, which starts its first
        // load of the conversation.
        controller = Robolectric.buildActivity(MensagensActivity.class).setup();
        return controller.get();
    }

    private void prepararSms() throws Exception {
        // Two contacts, ordered 1 and 2; the SMS fallback is expected to go to the one with ordem
        // 1.
        JSONArray contatos = new JSONArray()
                .put(new JSONObject().put("id", "1").put("nome", "Maria Souza").put("telefone", "+5511987650002").put("ordem", 1))
                .put(new JSONObject().put("id", "2").put("nome", "João Souza").put("telefone", "+5511987650003").put("ordem", 2));
        ContatosSos.INSTANCE.aplicarResposta(app, new JSONObject().put("contatos", contatos).put("contatos_versao", "1"));
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // The messaging feature flag and the isms binder below are what SmsManager needs to hand
        // out a working instance for one subscription.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        // The phone's SMS service, as the system gives it: one subscription (the chip).
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public int getPreferredSmsSubscription() {
                // Reports subscription 1 as the preferred one, so SMS sends resolve to it.
                return 1;
            }

            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
    }

    /** The guardian's audio, sent as the guardian's side sends it. */
    private void audioDoResponsavel(String conversa, int seg) throws Exception {
        // Logs in on the guardian's side to obtain a JWT, then posts 2048 zero bytes of audio,
        // base64 encoded, as that guardian would.
        JSONObject sessao = post("auth", new JSONObject().put("email", "maria@familia.example").put("senha", "guardiao123"), null);
        JSONObject r = post("recados/audio/enviar", new JSONObject().put("conversa", conversa).put("seg", seg)
                .put("mime", "audio/mp4").put("audio_b64", Base64.getEncoder().encodeToString(new byte[2048])),
                sessao.getString("jwt"));
        assertTrue(r.toString(), r.optBoolean("ok"));
    }

    /**
     * Sends raw HTTP instead of going through ApiClient, because the guardian's side authenticates
     * with a bearer JWT instead of a device token. A non-2xx reply makes getInputStream throw,
     * which fails the test.
     */
    private JSONObject post(String rota, JSONObject corpo, String jwt) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + rota).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (jwt != null) c.setRequestProperty("Authorization", "Bearer " + jwt);
        c.getOutputStream().write(corpo.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private List<String> corposDaCrianca() {
        List<String> out = new ArrayList<>();
        for (JSONObject m : server.mensagens()) {
            // Only messages whose author starts with "crianca:" are kept, in the order the server
            // stored them.
            if (m.optString("autor").startsWith("crianca:")) out.add(m.optString("corpo"));
        }
        return out;
    }

    private List<String> rotasPedidas() {
        List<String> out = new ArrayList<>();
        // Lists the route of every request the server recorded, including repeats.
        for (JSONObject p : server.pedidos()) out.add(p.optString("rota"));
        return out;
    }

    private void enviarPeloDialogo(String texto) {
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialogo);
        // A null text leaves whatever the dialog already holds, such as a prefilled phrase.
        if (texto != null) ((EditText) shadowOf(dialogo).getView()).setText(texto);
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Button botao(MensagensActivity tela, int texto) {
        TextView v = porTexto(tela.getWindow().getDecorView(), app.getString(texto));
        assertNotNull("botao " + app.getString(texto), v);
        // The cast throws a ClassCastException if the view found by its text is a TextView that is
        // not a Button.
        return (Button) v;
    }

    private static void toque(View v, int acao) {
        long agora = SystemClock.uptimeMillis();
        // One event at point (10, 10) with down time and event time both set to now; it is
        // recycled after dispatch because obtain takes it from a shared pool.
        MotionEvent e = MotionEvent.obtain(agora, agora, acao, 10f, 10f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static TextView porTexto(View raiz, String texto) {
        // Depth-first search where the first match wins, so of two views with equal text the
        // earlier one in tree order is returned.
        if (raiz instanceof TextView && texto.equals(((TextView) raiz).getText().toString())) return (TextView) raiz;
        if (raiz instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) raiz;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView achou = porTexto(g.getChildAt(i), texto);
                if (achou != null) return achou;
            }
        }
        return null;
    }

    private static List<String> textos(View raiz) {
        List<String> out = new ArrayList<>();
        // Collects every TextView's text in depth-first order; a Button is a TextView, so button
        // labels are included alongside bubble texts.
        juntar(raiz, out);
        return out;
    }

    private static void juntar(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) juntar(g.getChildAt(i), out);
        }
    }

    /** Runs the main looper until the condition holds; the sends run on the screen's own thread. */
    private static void esperar(String oque, BooleanSupplier condicao) throws InterruptedException {
        // The deadline is 15 seconds of wall-clock time; each round idles the main looper so
        // results posted by the screen's thread get run, then sleeps 25 ms so that thread and the
        // server can progress.
        long fim = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < fim) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("esperando " + oque);
    }
}
