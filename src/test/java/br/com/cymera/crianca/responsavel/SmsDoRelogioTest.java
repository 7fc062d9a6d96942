/*
 * Builds each SMS with the child side's own code (CanalSms, CheckIn, SosPanico, MensagensActivity)
 * and parses it with SmsDoRelogio.interpretar, so a format change on either side breaks this test.
 * setUp gives those builders what they read: the child's name, the contacts and SMS template from
 * the family JSON, a ready SIM, SMS and fine-location permissions, and an enabled GPS provider.
 * ShadowSmsComChip captures outgoing texts in ENVIADOS, which enviado(n) polls. The server URL
 * points at no server, so messages fall back to SMS.
 */
package br.com.cymera.crianca.responsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import br.com.cymera.crianca.sos.CanalSms;
import br.com.cymera.crianca.sos.CheckIn;
import br.com.cymera.crianca.sos.ContatosSos;
import br.com.cymera.crianca.sos.ShadowSmsComChip;
import br.com.cymera.crianca.sos.SosPanico;
import br.com.cymera.crianca.ui.MensagensActivity;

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
import org.robolectric.annotation.Config;

import prefs.AppPrefs;

/**
 * The guardian's phone reads the four SMS the child's phone writes (SOS, "estou bem", the late
 * position, a message), each built by the child side's own code, and ignores a malformed one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSmsComChip.class)
public class SmsDoRelogioTest {
    private static final double LAT = -23.550520, LNG = -46.633308;
    /**
     * The coordinates carry six decimals, but the link and the parsed values carry five:
     * -23.550520 becomes -23.55052 and -46.633308 becomes -46.63331.
     */
    private static final String MAPA = "https://maps.google.com/?q=-23.55052,-46.63331";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SmsDoRelogio leitor = SmsDoRelogio.INSTANCE;

    @Before
    public void setUp() throws Exception {
        // Sem servidor: a mensagem cai no SMS, como no aparelho offline.
        System.setProperty(ApiClient.BASE_PROPERTY, "http://127.0.0.1:1/api/gk/");
        // ENVIADOS is static, so it is emptied before each test; otherwise enviado(n) would count
        // earlier sends.
        ShadowSmsComChip.ENVIADOS.clear();
        new AppPrefs(app).prefs.edit().putString("crianca_nome", "Ana Souza").commit();
        // Os contatos e o modelo do SMS como o servidor os manda (stubs/server/familia.json).
        JSONObject familia = new JSONObject(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("stubs/server/familia.json")), "UTF-8"));
        ContatosSos.INSTANCE.aplicarResposta(app, familia);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        System.clearProperty(ApiClient.BASE_PROPERTY);
    }

    @Test
    public void osQuatroSmsDoCelularDaCrianca() throws Exception {
        long momento = System.currentTimeMillis();
        // The same instant feeds the builders and CanalSms.hora, so the parsed hora must equal
        // this string.
        String hora = CanalSms.INSTANCE.hora(momento);

        // SOS sem posicao ainda, pelo modelo do servidor.
        String sos = CanalSms.INSTANCE.montarTexto(app, null, momento);
        SmsDoRelogio.Evento.Emergencia e = (SmsDoRelogio.Evento.Emergencia) leitor.interpretar(sos);
        // Only the first name comes back from the full stored name.
        assertEquals("Ana", e.getNome());
        assertEquals(hora, e.getHora());
        // Without a position, lat and link are null, and the event keeps the whole original text.
        assertNull(e.getLat());
        assertNull(e.getLink());
        assertEquals(sos, e.getTexto());

        SmsDoRelogio.Evento.TudoBem bem =
                (SmsDoRelogio.Evento.TudoBem) leitor.interpretar(CheckIn.INSTANCE.montarSms(app, posicao(), momento));
        assertEquals("Ana", bem.getNome());
        assertEquals(-23.55052, bem.getLat(), 1e-9);
        assertEquals(-46.63331, bem.getLng(), 1e-9);
        assertEquals(MAPA, bem.getLink());

        // A posicao que chega depois do SOS vai a todos os contatos.
        SosPanico.INSTANCE.mandarPosicaoDepois(app, "ref-1");
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(posicao());
        // The simulated fix lets the pending send go out; the test reads the second captured SMS.
        SmsDoRelogio.Evento.Posicao pos = (SmsDoRelogio.Evento.Posicao) leitor.interpretar(enviado(2));
        assertEquals("Ana", pos.getNome());
        assertEquals(-23.55052, pos.getLat(), 1e-9);
        assertEquals(MAPA, pos.getLink());

        // Sem servidor, o recado sai por SMS ao primeiro contato; o corpo guarda os seus ':'.
        MensagensActivity tela = Robolectric.buildActivity(MensagensActivity.class).setup().get();
        tela.enviarTexto("Cheguei: estou na escola às 7:30");
        SmsDoRelogio.Evento.Recado recado = (SmsDoRelogio.Evento.Recado) leitor.interpretar(enviado(3));
        assertEquals("Ana", recado.getDe());
        // The accent in "às" arrives stripped, while the colons inside the body survive the split
        // after the sender.
        assertEquals("Cheguei: estou na escola as 7:30", recado.getCorpo());
    }

    @Test
    public void recadoSemRemetenteNaoEDoGuardiao() {
        // An empty sender before the colon makes interpretar return null rather than a Recado.
        assertNull(leitor.interpretar("GUARDIAO MSG de : oi"));
    }

    private static Location posicao() {
        // A GPS fix with 5 m accuracy, stamped with now on both the wall clock and the
        // elapsed-realtime clock.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(LAT);
        l.setLongitude(LNG);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** Waits for the n-th SMS sent and returns its text. */
    private static String enviado(int n) throws InterruptedException {
        // Polls for up to 10 s, idling the main looper every 20 ms, then joins the parts of the
        // n-th sent message.
        long fim = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < fim) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowSmsComChip.ENVIADOS.size() >= n) {
                return String.join("", ShadowSmsComChip.ENVIADOS.get(n - 1).getParts());
            }
            Thread.sleep(20);
        }
        fail("esperando o SMS " + n);
        return null;
    }
}
