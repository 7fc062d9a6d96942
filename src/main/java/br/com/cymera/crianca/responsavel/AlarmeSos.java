package br.com.cymera.crianca.responsavel;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import br.com.cymera.crianca.R;

import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Monta os dados de um SOS, toca a sirene, avisa por notificação e abre a
 * {@link AlarmeSosActivity} por cima de qualquer tela.
 */
public final class AlarmeSos {

    private static final String TAG = "GkAlarmeSos";

    /** Extra com os dados do alarme, lidos pela Activity. */
    public static final String EXTRA_DADOS = "dados";

    public static final AlarmeSos INSTANCE = new AlarmeSos();

    private AlarmeSos() {
    }

    /**
     * Monta os dados a partir de um SOS lido do servidor.
     */
    public final JSONObject dadosDoServidor(
            @NonNull Context app, @NonNull JSONObject s, @NonNull RespStore store)
            throws JSONException {
        String criancaId = s.optString("crianca_id", "");
        JSONObject f = store.filho(criancaId);
        String nome = RespStore.Companion.nomeDe(f, "");
        if (StringsKt.isBlank(nome)) {
            nome = s.optString("crianca", "");
            // The server may send the literal text "null" for a missing name. It is treated as
            // blank and falls back to the default child label.
            if (StringsKt.isBlank(nome) || nome.equals("null")) nome = null;
            if (nome == null) nome = app.getString(R.string.resp_filho_padrao);
        }
        // em_ms is 0 when "em" is missing or unreadable, because Horario.ms returns 0 for both.
        JSONObject dados = new JSONObject()
                .put("sos_id", s.optLong("sos_id", 0))
                .put("crianca_id", criancaId)
                .put("nome", nome)
                .put("origem", "servidor")
                .put("em_ms", Horario.INSTANCE.ms(s.optString("em", "")));
        String telefone = store.telefoneDe(criancaId);
        // telefone is always present in the data, as an empty string when the store has none.
        dados.put("telefone", (telefone == null) ? "" : telefone);
        // Coordinates go in only as a pair. If either is missing or JSON null, both are left out.
        if (s.has("lat") && !s.isNull("lat") && s.has("lng") && !s.isNull("lng")) {
            dados.put("lat", s.optDouble("lat")).put("lng", s.optDouble("lng"));
        }
        return dados;
    }

    /**
     * Dispara o alarme: grava o "SOS ativo", toca a sirene, avisa por notificação e cobre a tela.
     * Usa o contexto de aplicação.
     */
    public final void disparar(@NonNull Context ctx, @NonNull JSONObject dados) {
        // The application context is used throughout, so this can run from a service or worker
        // without holding an Activity.
        Context app = ctx.getApplicationContext();
        // Grava o SOS ativo antes de tocar; se falhar, o alarme segue mesmo assim.
        try {
            new RespStore(app).setSosAtivoJson(dados.toString());
        } catch (Throwable e) {
            // melhor esforço
        }

        SireneResp.INSTANCE.tocar(app);

        String nome = dados.optString("nome", "");
        if (StringsKt.isBlank(nome)) nome = app.getString(R.string.resp_filho_padrao);

        // This same intent is the notification tap and the direct start below, so both open the
        // screen with identical data.
        Intent tap = intentPara(app, dados);
        AvisosResp.INSTANCE.sos(app, nome, tap);

        // Abre a tela de alarme por cima.
        try {
            // If the system refuses the direct start, only a warning is logged. The siren and the
            // notification already posted stay as they are.
            app.startActivity(tap);
        } catch (Throwable ab) {
            Log.w(TAG, "nao consegui abrir a tela de alarme por cima: " + ab.getMessage());
        }
    }

    /** A intent da {@link AlarmeSosActivity} com os dados dentro — também serve de toque da notif. */
    public final Intent intentPara(@NonNull Context ctx, @NonNull JSONObject dados) {
        // NEW_TASK is required to start from a non-Activity context. CLEAR_TOP clears any screens
        // above an existing alarm screen in its task.
        return new Intent(ctx, AlarmeSosActivity.class)
                .putExtra(EXTRA_DADOS, dados.toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
