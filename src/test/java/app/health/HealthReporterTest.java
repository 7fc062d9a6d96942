/*
 * Runs the health reporter and version API against the test server under Robolectric. setUp starts
 * the server, points ApiClient at it through a system property, pairs with a code and stores the
 * returned token so requests go out as a paired device. tearDown stops the server and clears the
 * property. The main test follows one SOS row and the contact list across four reports.
 */
package app.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import br.com.cymera.crianca.sos.ContatosSos;
import br.com.cymera.crianca.sos.SosRelato;

import java.util.List;

import api.ApiClient;
import api.ApiResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.VersionApi;
import prefs.AppPrefs;
import standin.BackendStandIn;

/** The health report against the backend stand-in: what it sends and the contacts it brings back. */
@RunWith(RobolectricTestRunner.class)
public class HealthReporterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn servidor;

    @Before
    public void setUp() throws Exception {
        servidor = BackendStandIn.start(0);
        System.setProperty(ApiClient.BASE_PROPERTY, servidor.baseUrl());
        ApiResponse par = ApiClient.post("parear", new JSONObject().put("codigo", "482913"));
        assertTrue(par.ok);
        // commit stores the token synchronously before any test reads it through AppPrefs.
        new AppPrefs(app).prefs.edit().putString(AppPrefs.DEVICE_TOKEN, par.json.getString("device_token")).commit();
    }

    @After
    public void tearDown() {
        servidor.stop();
        // Clearing the property keeps later tests from reaching a stopped server.
        System.clearProperty(ApiClient.BASE_PROPERTY);
    }

    @Test
    public void relatorioTrazOsContatosEConfirmaOsRelatos() throws Exception {
        // One pending SOS attempt with ref "ref-s" must appear in the report's sos_tentativas.
        SosRelato.INSTANCE.registrar(app, "sirene", "enviado", "ref-s", null, null, "alarme tocando", null, null, null);
        // True is passed where a send is expected regardless of timing; false is used for the
        // calls that the change-and-minute check judges.
        assertTrue(HealthReporter.INSTANCE.sendSelfCheck(app, true));

        List<JSONObject> relatos = servidor.relatosSaude();
        assertEquals(1, relatos.size());
        JSONObject checks = relatos.get(0).getJSONObject("checks");
        assertTrue(checks.has("sim_presente"));
        assertTrue(checks.has("contatos_cache"));
        JSONArray tentativas = checks.getJSONArray("sos_tentativas");
        assertEquals(1, tentativas.length());
        assertEquals("ref-s", tentativas.getJSONObject(0).getString("sos_ref"));
        // The server stored the rows: they leave the pending list, and the contacts are cached.
        assertEquals(0, SosRelato.INSTANCE.pendentes(app).length());
        List<ContatosSos.Contato> contatos = ContatosSos.INSTANCE.ler(app);
        assertEquals(2, contatos.size());
        assertEquals("+5511987650002", contatos.get(0).getTelefone());
        assertEquals("1", ContatosSos.INSTANCE.versao(app));
        // The SMS template with its {nome} placeholder is also saved from the report reply.
        assertTrue(new AppPrefs(app).prefs.getString("sos_sms_modelo", "").contains("{nome}"));

        // The cached contact count is part of the checks, so the next call reports the change...
        assertTrue(HealthReporter.INSTANCE.sendSelfCheck(app, false));
        // The first report was built before the contacts were cached; this one carries the 2 just
        // stored.
        assertEquals(2, relatosContatos());
        // ...and one more within the minute, with nothing changed, sends nothing.
        assertFalse(HealthReporter.INSTANCE.sendSelfCheck(app, false));
        // There are still two stored reports, so the unchanged call sent nothing.
        assertEquals(2, servidor.relatosSaude().size());

        // The family changes the list: the next report brings the new one.
        servidor.setContatos(new JSONArray().put(new JSONObject().put("id", "3").put("nome", "Avó")
                .put("telefone", "+5511987650009").put("ordem", 1)), "2");
        // This send is forced after the list change. The third report returns one contact with
        // version "2", and the cache is replaced rather than merged.
        assertTrue(HealthReporter.INSTANCE.sendSelfCheck(app, true));
        assertEquals(3, servidor.relatosSaude().size());
        assertEquals(1, ContatosSos.INSTANCE.quantidade(app));
        assertEquals("2", ContatosSos.INSTANCE.versao(app));
    }

    /** contatos_cache of the last report the stand-in received. */
    private int relatosContatos() throws Exception {
        List<JSONObject> relatos = servidor.relatosSaude();
        // The last element is the most recent report.
        return relatos.get(relatos.size() - 1).getJSONObject("checks").getInt("contatos_cache");
    }

    @Test
    public void versaoRelatadaECarregada() throws Exception {
        assertTrue(VersionApi.report(app).ok);
        assertTrue(servidor.versaoRelatada().has("version_code"));
        ApiResponse ultima = VersionApi.load(app);
        assertTrue(ultima.ok);
        // The reported version carries version_code, and the server's latest version_code, 8, is
        // read under data.
        assertEquals(8, ultima.json.getJSONObject("data").getInt("version_code"));
    }
}
