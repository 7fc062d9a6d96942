/*
 * Checks CanalSms.disparar on a Robolectric device. setUp caches two SOS contacts through
 * ContatosSos.aplicarResposta, marks the SIM ready and grants SEND_SMS. Each test then reads back
 * the "sms" rows that SosRelato keeps pending. A send returns the number of texts handed to
 * SmsManager, and ShadowSmsComChip records them in order. With no SIM, or without the permission,
 * nothing goes out and a single row records the reason.
 */
package br.com.cymera.crianca.sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

/** The SOS SMS channel: every cached contact gets the text; the telephony reader gates it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSmsComChip.class)
public class CanalSmsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // ENVIADOS is static and outlives each test, so it must be emptied here or indices and
        // sizes would include earlier tests' texts.
        ShadowSmsComChip.ENVIADOS.clear();
        // The two phones are written in different local formats, and mandaParaTodosOsContatos
        // expects both sent in the same plus-country-code, digits-only form; "ordem" 1 then 2
        // fixes the send order that the ENVIADOS indices check.
        JSONArray contatos = new JSONArray()
                .put(new JSONObject().put("id", "c1").put("nome", "Maria Silva").put("telefone", "(11) 91234-5678").put("ordem", 1))
                .put(new JSONObject().put("id", "c2").put("nome", "Joao").put("telefone", "+55 21 98765-4321").put("ordem", 2));
        // assertTrue makes a rejected contact payload fail here, rather than later as a puzzling
        // zero-send count.
        assertTrue(ContatosSos.INSTANCE.aplicarResposta(app,
                new JSONObject().put("contatos", contatos).put("contatos_versao", "v1")));
        // Both gates start open here; each negative test closes exactly one of them.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
    }

    private static Location posicao() {
        Location l = new Location("gps");
        l.setLatitude(-23.550520);
        l.setLongitude(-46.633308);
        return l;
    }

    /**
     * pendentes returns rows of every channel, so filtering on "canal" keeps other channels' rows
     * out of the counts.
     */
    private JSONArray linhasSms() throws Exception {
        JSONArray todas = SosRelato.INSTANCE.pendentes(app);
        JSONArray sms = new JSONArray();
        for (int i = 0; i < todas.length(); i++) {
            if ("sms".equals(todas.getJSONObject(i).getString("canal"))) sms.put(todas.getJSONObject(i));
        }
        return sms;
    }

    @Test
    public void mandaParaTodosOsContatos() throws Exception {
        // The return value is the number of contacts texted, 2 here for the two cached contacts.
        int enviados = CanalSms.INSTANCE.disparar(app, "ref-sms", posicao());
        assertEquals(2, enviados);

        JSONArray linhas = linhasSms();
        assertEquals(2, linhas.length());
        Set<String> telefones = new HashSet<>();
        for (int i = 0; i < linhas.length(); i++) {
            JSONObject o = linhas.getJSONObject(i);
            assertEquals("enviado", o.getString("estado"));
            assertEquals("ref-sms", o.getString("sos_ref"));
            telefones.add(o.getString("telefone"));
        }
        // A set is used because row order is not checked here; send order is checked on ENVIADOS
        // below.
        assertEquals(Set.of("+5511912345678", "+5521987654321"), telefones);

        assertEquals(2, ShadowSmsComChip.ENVIADOS.size());
        assertEquals("+5511912345678", ShadowSmsComChip.ENVIADOS.get(0).getDestinationAddress());
        assertEquals("+5521987654321", ShadowSmsComChip.ENVIADOS.get(1).getDestinationAddress());
        for (ShadowSmsManager.TextMultipartParams sms : ShadowSmsComChip.ENVIADOS) {
            String texto = String.join("", sms.getParts());
            // The coordinates are rounded to five decimals, so -23.550520 becomes -23.55052 and
            // -46.633308 becomes -46.63331.
            assertTrue(texto, texto.contains("https://maps.google.com/?q=-23.55052,-46.63331"));
            assertTrue(texto, texto.startsWith("EMERGENCIA GUARDIAO:"));
            // One sent and one delivery receipt per part, both to SmsResultadoReceiver.
            assertEquals(sms.getParts().size(), sms.getSentIntents().size());
            assertEquals(sms.getParts().size(), sms.getDeliveryIntents().size());
        }
    }

    @Test
    public void semChipNaoMandaERegistra() throws Exception {
        // Overrides the ready state from setUp; disparar then returns 0 and writes one row for the
        // whole send, not one per contact.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals(0, CanalSms.INSTANCE.disparar(app, "ref-chip", posicao()));
        assertEquals(0, ShadowSmsComChip.ENVIADOS.size());
        JSONArray linhas = linhasSms();
        assertEquals(1, linhas.length());
        assertEquals("sem_chip", linhas.getJSONObject(0).getString("estado"));
        assertEquals("nao ha chip no aparelho", linhas.getJSONObject(0).getString("detalhe"));
    }

    @Test
    public void semPermissaoNaoMandaERegistra() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        // The position is null here, and the permission check still ends the send first; the
        // single row keeps the caller's sos_ref.
        assertEquals(0, CanalSms.INSTANCE.disparar(app, "ref-perm", null));
        assertEquals(0, ShadowSmsComChip.ENVIADOS.size());
        JSONArray linhas = linhasSms();
        assertEquals(1, linhas.length());
        assertEquals("sem_permissao", linhas.getJSONObject(0).getString("estado"));
        assertEquals("ref-perm", linhas.getJSONObject(0).getString("sos_ref"));
    }
}
