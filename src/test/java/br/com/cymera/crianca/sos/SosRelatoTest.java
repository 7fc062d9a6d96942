/*
 * Exercises the SOS attempt log kept by the SosRelato singleton. Calls to registrar that share an
 * attempt id from novoId fold into a single row holding the latest state. Calls with no attempt id
 * each become a separate row. pendentes returns the rows in the order they were first written.
 * atribuirSosId stamps the server id onto rows carrying a given SOS reference. confirmarEnvio
 * drops only the rows that have not changed since idsDe took its snapshot.
 */
package br.com.cymera.crianca.sos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SOS attempt log: one row per attempt, pending until the health report confirms it. */
@RunWith(RobolectricTestRunner.class)
public class SosRelatoTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SosRelato relato = SosRelato.INSTANCE;

    @Test
    public void umaLinhaPorTentativa() throws Exception {
        String tentativa = relato.novoId();
        relato.registrar(ctx, "sms", "enviado", "ref-1", "Ana", "+5511912345678",
                "aguardando confirmacao da operadora", tentativa, 1000L, "c1");
        // The send and delivery receipts arrive without the SOS reference, under the same attempt.
        relato.registrar(ctx, "sms", "enviado", null, "Ana", "+5511912345678",
                "o radio aceitou", tentativa, null, null);
        relato.registrar(ctx, "sms", "entregue", null, "Ana", "+5511912345678",
                "a operadora confirmou a entrega", tentativa, null, null);
        // The server row carries no attempt id, so it is stored as its own row instead of joining
        // the SMS one.
        relato.registrar(ctx, "servidor", "enviado", "ref-1", null, null, "evento gravado", null, null, null);
        relato.registrar(ctx, "ligacao", "sem_permissao", "ref-1", "Ana", "+5511912345678", "negada", null, null, "c1");

        JSONArray linhas = relato.pendentes(ctx);
        // Five calls give three rows: the three SMS calls merged under one attempt, then the
        // servidor row and the ligacao row.
        assertEquals(3, linhas.length());
        JSONObject sms = linhas.getJSONObject(0);
        assertEquals(tentativa, sms.getString("id"));
        assertEquals("entregue", sms.getString("estado"));
        // The two receipts passed null for reference, contact and acusado_em, yet the first call's
        // values survive, so null arguments do not overwrite fields already stored.
        assertEquals("ref-1", sms.getString("sos_ref"));
        assertEquals("c1", sms.getString("contato_id"));
        assertEquals(1000L, sms.getLong("acusado_em"));
        assertEquals("servidor", linhas.getJSONObject(1).getString("canal"));
        assertEquals("sem_permissao", linhas.getJSONObject(2).getString("estado"));

        relato.atribuirSosId(ctx, "ref-1", 42L);
        // Only the ligacao row at index 2 is checked here, and it carried "ref-1" when it was
        // written.
        assertEquals(42L, relato.pendentes(ctx).getJSONObject(2).getLong("sos_id"));
    }

    @Test
    public void confirmarEnvioTiraDasPendentes() throws Exception {
        String tentativa = relato.novoId();
        relato.registrar(ctx, "sms", "enviado", "ref-2", "Bia", "+5511987654321", null, tentativa, null, null);
        relato.registrar(ctx, "sirene", "enviado", "ref-2", null, null, "alarme tocando", null, null, null);

        JSONArray enviadas = relato.pendentes(ctx);
        assertEquals(2, enviadas.length());
        // The map taken here is what confirmarEnvio compares against, so a row written to after
        // this point is not treated as confirmed.
        Map<String, Integer> ids = relato.idsDe(enviadas);
        // A receipt that lands while the report is on its way keeps that row pending.
        relato.registrar(ctx, "sms", "entregue", null, null, null, null, tentativa, null, null);
        relato.confirmarEnvio(ctx, ids);

        JSONArray restam = relato.pendentes(ctx);
        assertEquals(1, restam.length());
        assertEquals("entregue", restam.getJSONObject(0).getString("estado"));
        // The surviving row is the SMS one with its newer "entregue" state, and it still carries
        // no "pendente" field in its JSON.
        assertFalse(restam.getJSONObject(0).has("pendente"));

        // A fresh snapshot taken after the late receipt confirms that row too, which empties the
        // log.
        relato.confirmarEnvio(ctx, relato.idsDe(restam));
        assertEquals(0, relato.pendentes(ctx).length());
    }
}
