/*
 * Exercises Sessao login, RespApi's renewal after a refused token and RecadosApi's default
 * conversation against a per-test BackendStandIn server. The tests check both the results and the
 * exact routes the server logged. rotas() maps the server's request log to route names, and a size
 * taken beforehand marks where the slice to compare begins.
 */
package br.com.cymera.crianca.responsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import br.com.cymera.crianca.mensagens.RecadosApi;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import api.ApiClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prefs.AppPrefs;
import standin.BackendStandIn;

/** The shared client plumbing against the backend stand-in: the guardian's session and the child's conversation. */
@RunWith(RobolectricTestRunner.class)
public class SessaoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn server;

    @Before
    public void setUp() throws Exception {
        server = BackendStandIn.start(0);
        System.setProperty(ApiClient.BASE_PROPERTY, server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(ApiClient.BASE_PROPERTY);
    }

    @Test
    public void loginDaGuardiaGuardaASessao() {
        // Surrounding spaces in the e-mail are trimmed before storing. The stored expiry is in
        // seconds, hence the division by 1000, and the stored token then authorizes a dashboard
        // call.
        Sessao.Resultado r = Sessao.INSTANCE.login(app, " maria@familia.example ", "guardiao123");
        assertTrue(r.getOk());
        RespStore store = new RespStore(app);
        assertTrue(store.getLogado());
        assertEquals("maria@familia.example", store.getEmail());
        assertEquals("guardiao123", store.getSenha());
        assertEquals("Maria Souza", store.getNome());
        assertTrue(store.getExp() > System.currentTimeMillis() / 1000);
        assertTrue(store.getFamiliasJson().contains("\"f1\""));
        assertTrue(RespApi.INSTANCE.chamar(app, "dashboard", new JSONObject()).getOk());
    }

    @Test
    public void loginFalhaComSenhaErradaESemServidor() throws Exception {
        Sessao.Resultado errada = Sessao.INSTANCE.login(app, "maria@familia.example", "errada");
        assertFalse(errada.getOk());
        // A refused password is an answer from the server: ok is false, semRede is false, the
        // server's error text is returned and nothing is stored.
        assertFalse(errada.getSemRede());
        assertEquals("e-mail ou senha inválidos", errada.getErro());
        assertFalse(new RespStore(app).getLogado());

        server.stop();
        // Opening and closing a ServerSocket yields a local port with no listener, so the
        // connection fails and login reports semRede with no erro.
        try (ServerSocket livre = new ServerSocket(0)) {
            System.setProperty(ApiClient.BASE_PROPERTY, "http://127.0.0.1:" + livre.getLocalPort() + "/api/gk/");
        }
        Sessao.Resultado semServidor = Sessao.INSTANCE.login(app, "maria@familia.example", "guardiao123");
        assertFalse(semServidor.getOk());
        assertTrue(semServidor.getSemRede());
        assertNull(semServidor.getErro());
        assertFalse(new RespStore(app).getLogado());
    }

    @Test
    public void respApiRenovaUmaVezDepoisDe401() throws Exception {
        assertTrue(Sessao.INSTANCE.login(app, "maria@familia.example", "guardiao123").getOk());
        String antigo = new RespStore(app).getJwt();
        server.expirarSessoes();
        // Marker into the request log; only routes logged after it are compared.
        int antes = server.pedidos().size();

        // One call hides the whole recovery: the 401, renovar, a full auth with the stored
        // credentials, and the original route retried once.
        RespApi.Resp r = RespApi.INSTANCE.chamar(app, "dashboard", new JSONObject());
        assertTrue(r.getOk());
        assertEquals("Ana Souza", r.getJson().getJSONArray("criancas").getJSONObject(0).getString("nome"));
        // The old token is refused by auth/renovar too, so the stored e-mail and senha log in again.
        assertEquals(List.of("dashboard", "auth/renovar", "auth", "dashboard"), rotas().subList(antes, rotas().size()));
        // A successful re-login replaces the stored token.
        assertNotEquals(antigo, new RespStore(app).getJwt());

        // With the stored senha no longer valid the original 401 comes back after a single attempt.
        server.expirarSessoes();
        new RespStore(app).setSenha("trocada");
        antes = server.pedidos().size();
        RespApi.Resp expirada = RespApi.INSTANCE.chamar(app, "dashboard", new JSONObject());
        assertTrue(expirada.getSessaoExpirada());
        assertEquals(List.of("dashboard", "auth/renovar", "auth"), rotas().subList(antes, rotas().size()));
    }

    @Test
    public void conversaPadraoCriaADiretaEDepoisReusa() throws Exception {
        // Gives the child side a device token that the server knows.
        new AppPrefs(app).prefs.edit().putString(AppPrefs.DEVICE_TOKEN, server.novoDeviceToken()).commit();

        String id = RecadosApi.INSTANCE.conversaPadraoBloqueante(app);
        assertNotNull(id);
        // The first call creates the direct conversation through recados/direta.
        assertTrue(rotas().contains("recados/direta"));
        // The guardian writes in the same conversation the child opened.
        server.enviarRecado(true, "Oi, Ana");
        assertEquals(id, server.mensagens().get(0).getString("conversa"));

        int antes = server.pedidos().size();
        assertEquals(id, RecadosApi.INSTANCE.conversaPadraoBloqueante(app));
        // A second call answers from the saved id without any request.
        assertEquals(antes, server.pedidos().size());

        // Without the saved id it is found again in the list, not created anew.
        new AppPrefs(app).prefs.edit().remove("recados_conversa_id").commit();
        assertEquals(id, RecadosApi.INSTANCE.conversaPadraoBloqueante(app));
        // Only the conversation list is fetched; recados/direta is not called again.
        assertEquals(List.of("recados/conversas"), rotas().subList(antes, rotas().size()));
    }

    private List<String> rotas() {
        List<String> out = new ArrayList<>();
        for (JSONObject p : server.pedidos()) out.add(p.optString("rota"));
        return out;
    }
}
