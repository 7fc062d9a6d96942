package br.com.cymera.crianca.responsavel;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * O "acorda e pergunta" do app do responsável: pede ao servidor os SOS abertos ainda não avisados
 * e os recados não lidos, tenta drenar a fila de envio e, de tempos em tempos, atualiza o cache do
 * painel.
 *
 * <p>O {@link #executar} roda um pulso por vez (uma trava).
 */
public final class PulsoResponsavel {

    private static final String TAG = "GkPulsoResp";

    /** Acima disso (24 h aberto) o SOS não dispara o alarme: fica só no painel. */
    private static final long SOS_RECENTE_MS = 24L * 60 * 60 * 1000;

    /** No pulso o cache do painel só é atualizado a cada 10 min. */
    private static final long PAINEL_A_CADA_MS = 10L * 60 * 1000;

    public static final PulsoResponsavel INSTANCE = new PulsoResponsavel();

    /** Um pulso por vez. */
    private static final Object trava = new Object();

    private PulsoResponsavel() {
    }

    /**
     * Executa um pulso completo. Seguro de chamar de qualquer thread e quantas vezes for; e por nada
     * do que pode falhar (rede, JSON, leitura do cache) derrubar o app, tudo é capturado e registrado.
     *
     * @param ctx    qualquer contexto (vira contexto de aplicação internamente).
     * @param motivo de onde veio o pulso (só para o log).
     */
    public final void executar(@NonNull Context ctx, @NonNull String motivo) {
        Context app = ctx.getApplicationContext();
        // The lock is static. Concurrent calls run one after another, never in parallel.
        synchronized (trava) {
            try {
                INSTANCE.executarDentro(app, motivo);
            } catch (Throwable t) {
                Log.w(TAG, "pulso(" + motivo + ") falhou: " + t.getMessage());
            }
        }
    }

    private void executarDentro(Context ctx, String motivo) {
        RespStore store = new RespStore(ctx);

        // Responsável não logado: nada a monitorar.
        if (!store.getLogado()) return;

        // Sem internet não adianta tentar a API nem renovar o token: sai agora e o pulso seguinte,
        // com rede, refaz tudo.
        if (!Rede.INSTANCE.temInternet(ctx)) {
            Log.i(TAG, "pulso(" + motivo + "): sem rede, nada a fazer");
            return;
        }

        // Garante a sessão antes de qualquer chamada; falha aqui não impede o resto.
        try {
            // If this fails, later calls go ahead anyway, and their failures are logged in each
            // block.
            Sessao.INSTANCE.garantir(ctx);
        } catch (Throwable e) {
            // melhor esforço
        }

        // === 1. SOS em aberto ainda não avisado → sirene + tela. ===
        try {
            RespApi.Resp r = RespApi.INSTANCE.chamar(ctx, "sos/lista", new JSONObject());
            // The list is accepted as a top-level array or under the key "sos" or "lista".
            JSONArray lista = r.getLista();
            if (lista == null) {
                JSONObject o = r.getJson();
                lista = (o == null) ? null : o.optJSONArray("sos");
                if (lista == null) {
                    JSONObject o2 = r.getJson();
                    lista = (o2 == null) ? null : o2.optJSONArray("lista");
                }
            }
            if (r.getOk() && lista != null) {
                // The full list is cached before alarms fire, so the panel sees it even if an
                // alarm throws.
                store.setSosJson(lista.toString());
                long agora = System.currentTimeMillis();
                for (int i = 0; i < lista.length(); i++) {
                    JSONObject s = lista.optJSONObject(i);
                    if (s == null) continue;
                    // An SOS with no status counts as open.
                    if (!"aberto".equals(s.optString("status", "aberto"))) continue;

                    long id = s.optLong("sos_id", 0);
                    if (id <= 0 || store.sosJaAvisado(id)) continue;

                    // The SOS is marked before firing. If building the data or firing throws, the
                    // alarm is not repeated on later pulses.
                    store.marcarSosAvisado(id);
                    long emMs = Horario.INSTANCE.ms(s.optString("em", ""));
                    // When "em" is unreadable, emMs is 0 and the SOS counts as recent, so the
                    // siren sounds.
                    if (emMs > 0 && agora - emMs > SOS_RECENTE_MS) {
                        // Aberto há mais de 24 h: não toca sirene; marcar como avisado já o tira
                        // dos próximos pulsos.
                        Log.i(TAG, "SOS " + id + " aberto ha mais de 24 h: sem sirene, so faixa no painel");
                        continue;
                    }
                    AlarmeSos alarme = AlarmeSos.INSTANCE;
                    alarme.disparar(ctx, alarme.dadosDoServidor(ctx, s, store));
                }
            }
        } catch (Throwable tSos) {
            Log.w(TAG, "sos/lista falhou: " + tSos.getMessage());
        }

        // === 2. Recados não lidos → notificação quando o contador aumentou. ===
        try {
            RespApi.Resp r = RespApi.INSTANCE.chamar(ctx, "recados/recebido", new JSONObject());
            JSONObject o = r.getJson();
            if (r.getOk() && o != null) {
                int total = o.optInt("nao_lidas_total", 0);
                // Only a rise notifies, and the stored count is always updated. Example: seen 3
                // and total 5 notifies and stores 5. Total 2 later stores 2, and a later 4
                // notifies again.
                if (total > store.getNaoLidasVistas()) {
                    AvisosResp.INSTANCE.recadoNovo(ctx, null, null,
                            new Intent(ctx, MensagensRespActivity.class));
                }
                store.setNaoLidasVistas(total);
            }
        } catch (Throwable tRec) {
            Log.w(TAG, "recados/recebido falhou: " + tRec.getMessage());
        }

        // === 3. Drena a fila de envio (mensagens que ficaram presas offline). ===
        FilaEnvio.INSTANCE.drenar(ctx);

        // === 4. Painel/cache com frequência baixa. ===
        if (System.currentTimeMillis() - store.getPainelEmMs() > PAINEL_A_CADA_MS) {
            // A stored time of 0 is always more than 10 min ago, so the first pulse refreshes the
            // cache.
            try {
                PainelActivity.Companion.atualizarCache(ctx);
            } catch (Throwable e) {
                // melhor esforço
            }
        }
    }
}
