/*
 * Covers the guardian's background watch. VigiaResponsavelService and PulsoResponsavel read the
 * server and raise the SOS alarm and notices, and AlarmeSosActivity accepts an SOS on the server
 * or locally. BOOT_COMPLETED restarts the watch only when a token is stored, and the SMS receiver
 * stores positions and messages sent from the child's phone. setUp logs in through
 * FilhoAlertasTest's static entrar, which returns the server. The service and the last screen
 * controller are kept in fields so tearDown can destroy them before WorkManager and the server are
 * reset.
 */
package br.com.cymera.crianca.responsavel;

import static br.com.cymera.crianca.responsavel.FilhoAlertasTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;

import androidx.work.WorkManager;

import br.com.cymera.crianca.R;
import br.com.cymera.crianca.sos.CanalSms;
import br.com.cymera.crianca.sos.CheckIn;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import api.ApiClient;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;

import prefs.AppPrefs;
import standin.BackendStandIn;

/** The watch service's pulse, the SOS alarm screen, the boot restart and the SMS from the child's phone. */
@RunWith(RobolectricTestRunner.class)
public class VigiaSmsTest {
    private BackendStandIn server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private ServiceController<VigiaResponsavelService> servico;
    /**
     * Holds only the most recently opened alarm or panel controller; abrirAlarme overwrites it
     * without destroying the previous one.
     */
    private ActivityController<?> tela;

    @Before
    public void setUp() throws Exception {
        server = entrar(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The child's side of the same APK keeps the name its SMS texts use.
        new AppPrefs(app).prefs.edit().putString("crianca_nome", "Ana Souza").commit();
    }

    @After
    public void tearDown() {
        // Screens and the service are destroyed first, while the server is still up and the
        // property is still set.
        if (tela != null) tela.pause().stop().destroy();
        if (servico != null) servico.destroy();
        SireneResp.INSTANCE.parar(app);
        WorkManager.resetForTesting();
        server.stop();
        System.clearProperty(ApiClient.BASE_PROPERTY);
    }

    @Test
    public void pulsoDoServicoDisparaUmAlarmePorSos() throws Exception {
        long sosId = server.sosDaCrianca("botao", -23.561, -46.656);
        // Both an SOS with coordinates and a new message wait on the server before the service
        // exists.
        server.enviarRecado(false, "Oi, mae");
        servico = Robolectric.buildService(VigiaResponsavelService.class).create();
        // create() alone must put the service in the foreground with this notification id on the
        // gk_resp_vigia channel.
        assertEquals(4301, shadowOf(servico.get()).getLastForegroundNotificationId());
        assertEquals("gk_resp_vigia", shadowOf(servico.get()).getLastForegroundNotification().getChannelId());

        // Waiting for the message notice lets the first pulse finish before the alarm is checked.
        esperar("o aviso de recado", () -> aviso(AvisosResp.NOTIF_RECADO) != null);
        Intent alarme = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmeSosActivity.class.getName(), alarme.getComponent().getClassName());
        JSONObject dados = new JSONObject(alarme.getStringExtra(AlarmeSos.EXTRA_DADOS));
        // The alarm intent carries the SOS as JSON in EXTRA_DADOS, and its sos_id must match the
        // server's.
        assertEquals(sosId, dados.getLong("sos_id"));
        assertTrue(vibrando(app));
        assertEquals(AvisosResp.CANAL_SOS, aviso(AvisosResp.NOTIF_SOS).getChannelId());
        assertNotNull(aviso(AvisosResp.NOTIF_SOS).fullScreenIntent);

        // The next pulse finds the same SOS and no new message: no second alarm, no notice.
        SireneResp.INSTANCE.parar(app);
        // Clearing the siren and notifications first means any vibration or notice afterwards
        // comes from the second pulse.
        nm.cancelAll();
        PulsoResponsavel.INSTANCE.executar(app, "teste");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(vibrando(app));
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void alarmeAssumeNoServidorESairCalaASirene() throws Exception {
        server.sosDaCrianca("botao", null, null);
        PulsoResponsavel.INSTANCE.executar(app, "teste");
        // A pulse run directly, without the service, starts the alarm activity, and its recorded
        // intent builds the screen.
        AlarmeSosActivity alarme = abrirAlarme(shadowOf(app).getNextStartedActivity());
        mostra(alarme, R.string.resp_alarme_corpo, "Ana Souza");
        mostra(alarme, R.string.resp_alarme_sem_local);
        assertTrue(vibrando(app));
        achar(alarme, R.string.resp_alarme_assumir).performClick();
        assertFalse(vibrando(app));
        assertNull(aviso(AvisosResp.NOTIF_SOS));
        mostra(alarme, R.string.resp_assumir_ok);
        // Assumir silences the siren, removes the SOS notification and records "aceito" on the
        // server.
        assertEquals("aceito", server.sosRecebidos().get(0).getString("status"));

        // Opened again, without extras, from the saved SOS, then left: the siren stops.
        AlarmeSosActivity denovo = abrirAlarme(new Intent(app, AlarmeSosActivity.class));
        mostra(denovo, R.string.resp_alarme_corpo, "Ana Souza");
        assertTrue(vibrando(app));
        tela.pause().stop().destroy();
        // Nulled so tearDown does not destroy the same controller twice.
        tela = null;
        assertFalse(vibrando(app));
    }

    @Test
    public void smsDeEmergenciaAbreOAlarmeLocal() throws Exception {
        // An SOS text with a position opens the alarm and stores the position for child 101 with
        // origem sos_sms.
        sms(CanalSms.INSTANCE.montarTexto(app, local(-23.561, -46.656), System.currentTimeMillis()));
        Intent it = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmeSosActivity.class.getName(), it.getComponent().getClassName());
        JSONObject pos = new RespStore(app).posicaoSms("101", "Ana Souza");
        assertEquals(-23.561, pos.getDouble("lat"), 1e-9);
        assertEquals("sos_sms", pos.getString("origem"));

        AlarmeSosActivity alarme = abrirAlarme(it);
        mostra(alarme, R.string.resp_alarme_origem_sms);
        // The coordinates are shown with five decimals.
        assertTrue(textos(alarme).contains("-23.56100, -46.65600"));
        achar(alarme, R.string.resp_alarme_assumir).performClick();
        mostra(alarme, R.string.resp_alarme_assumido_local);
        assertFalse(vibrando(app));
        // Assumed locally: an SOS that came by SMS sends no sos/aceitar request.
        assertTrue(server.pedidos().stream().noneMatch(p -> p.optString("rota").equals("sos/aceitar")));
    }

    @Test
    public void smsDePosicaoEDeTudoBemGuardamAPosicaoEAvisam() throws Exception {
        CanalSms c = CanalSms.INSTANCE;
        // SosPanico's late position, as it writes it.
        sms("GUARDIAO POSICAO: " + c.nomeCurto(app) + " as " + c.hora(System.currentTimeMillis()) + ". "
                + c.trechoLocal(local(-23.57, -46.64)));
        // The SMS position is stored with origem posicao_sms, and its notice opens FilhoActivity
        // for that child.
        JSONObject pos = new RespStore(app).posicaoSms("101", "Ana Souza");
        assertEquals(-46.64, pos.getDouble("lng"), 1e-9);
        assertEquals("posicao_sms", pos.getString("origem"));
        Intent destino = shadowOf(aviso(AvisosResp.NOTIF_POSICAO).contentIntent).getSavedIntent();
        assertEquals(FilhoActivity.class.getName(), destino.getComponent().getClassName());
        assertEquals("101", destino.getStringExtra(FilhoActivity.EXTRA_ID));
        // The panel's card shows the SMS position, newer than the server's.
        tela = Robolectric.buildActivity(PainelActivity.class).setup();
        // The panel card shows the SMS time, formatted from the stored quando_ms.
        mostra((PainelActivity) tela.get(), R.string.resp_filho_pos_sms, Horario.curto(pos.getLong("quando_ms")));

        sms(CheckIn.INSTANCE.montarSms(app, local(-23.58, -46.64), System.currentTimeMillis()));
        // A later "estou bem" SMS overwrites the stored position (lat -23.57 becomes -23.58) and
        // reuses NOTIF_POSICAO with the "bem" title.
        pos = new RespStore(app).posicaoSms("101", "Ana Souza");
        assertEquals(-23.58, pos.getDouble("lat"), 1e-9);
        assertEquals("bem_sms", pos.getString("origem"));
        assertEquals(app.getString(R.string.resp_notif_bem_titulo, "Ana Souza"),
                aviso(AvisosResp.NOTIF_POSICAO).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void smsDeRecadoViraMensagemLocalSoComSessao() throws Exception {
        // MensagemSendTask's SMS fallback, as it writes it.
        String texto = CanalSms.INSTANCE.semAcento("GUARDIAO MSG de " + CanalSms.INSTANCE.nomeCurto(app) + ": Já saí da escola");
        sms(texto);
        // The message is kept locally for child 101, and its notice opens ConversaRespActivity for
        // that child.
        List<JSONObject> locais = new RespStore(app).msgsLocais();
        assertEquals(1, locais.size());
        assertEquals("Ja sai da escola", locais.get(0).getString("corpo"));
        assertEquals("101", locais.get(0).getString("crianca_id"));
        Intent destino = shadowOf(aviso(AvisosResp.NOTIF_RECADO).contentIntent).getSavedIntent();
        assertEquals(ConversaRespActivity.class.getName(), destino.getComponent().getClassName());
        assertEquals("101", destino.getStringExtra("crianca_id"));

        // Logged out, the same SMS is ignored.
        new RespStore(app).sair();
        nm.cancelAll();
        sms(texto);
        assertEquals(0, new RespStore(app).msgsLocais().size());
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void bootReligaOVigiaSoComSessao() throws Exception {
        RespStore store = new RespStore(app);
        String jwt = store.getJwt();
        // Keeps the token, then logs out, so the first boot broadcast must start nothing.
        store.sair();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(WorkManager.uniqueWorkInfosForTesting("gk_vigia_responsavel").isEmpty());

        // Restoring only the token is enough for boot to start the service and enqueue one watch
        // job.
        store.setJwt(jwt);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VigiaResponsavelService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, WorkManager.uniqueWorkInfosForTesting("gk_vigia_responsavel").size());
    }

    /** Delivers {@code texto} from the child's chip as the radio does: SMS-DELIVER PDUs in UCS-2, concatenated parts. */
    private void sms(String texto) throws Exception {
        // Ceiling division into parts of 67 characters. 67 UTF-16 units are 134 bytes, so a full
        // part's length byte is 6 + 134 = 140; a 68-character text gives two parts.
        int partes = (texto.length() + 66) / 67;
        Object[] pdus = new Object[partes];
        for (int i = 0; i < partes; i++) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            // no SMSC; DELIVER with a header; sender +5511987650001 (13 digits, BCD); PID; UCS-2; timestamp
            o.write(new byte[]{0, 0x44, 13, (byte) 0x91, 0x55, 0x11, (byte) 0x89, 0x67, 0x05, 0x00, (byte) 0xF1,
                    0, 0x08, 0x52, 0x21, 0x01, 0x21, 0x43, 0, 0});
            // Each slice is encoded UTF-16BE; the last slice may be shorter.
            byte[] corpo = texto.substring(i * 67, Math.min(texto.length(), i * 67 + 67)).getBytes(StandardCharsets.UTF_16BE);
            // The length byte counts the six header bytes plus the body. The header ends with the
            // total part count and the 1-based part number, so the receiver can join the parts.
            o.write(new byte[]{(byte) (6 + corpo.length), 5, 0, 3, 42, (byte) partes, (byte) (i + 1)});
            o.write(corpo);
            pdus[i] = o.toByteArray();
        }
        // All parts go in one broadcast with format 3gpp. Idling the main looper runs the receiver
        // before the assertions.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", pdus).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Location local(double lat, double lng) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    private AlarmeSosActivity abrirAlarme(Intent intent) {
        // Keeps the controller in tela so the test or tearDown can later pause, stop and destroy
        // it.
        ActivityController<AlarmeSosActivity> c = Robolectric.buildActivity(AlarmeSosActivity.class, intent).setup();
        tela = c;
        return c.get();
    }

    /**
     * Returns the active notification with that id, or null when it was cancelled or never posted.
     */
    private Notification aviso(int id) {
        for (StatusBarNotification s : nm.getActiveNotifications()) if (s.getId() == id) return s.getNotification();
        return null;
    }
}
