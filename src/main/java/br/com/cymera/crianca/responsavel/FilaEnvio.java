package br.com.cymera.crianca.responsavel;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Envia, em ordem e quando houver rede, o que o responsável mandou offline: textos E áudios.
 *
 * <p>A fila mora em {@link RespStore} e cada item é UM JSON que sabe a conversa à qual pertence
 * ({@code conversa} ou, se ainda não há, {@code crianca_id} para abrir a conversa na hora da
 * drenagem).
 */
public final class FilaEnvio {

    private static final String TAG = "GkFilaResp";

    /** Quantas vezes um mesmo item pode falhar antes de ser descartado da fila. */
    private static final int MAX_TENTATIVAS = 30;

    public static final FilaEnvio INSTANCE = new FilaEnvio();

    /** Trava: a fila não pode ser drenada por dois lugares ao mesmo tempo (duplicaria envio). */
    private static final Object trava = new Object();

    /** Desfecho de uma tentativa de enviar UM item da fila. */
    public enum Desfecho {
        /** Chegou ao servidor: sai da fila, some da outbox. */
        ENVIADO,
        /** Sem rede agora: mantém e para os envios da rodada (vir depois seria fora de ordem). */
        SEM_REDE,
        /** Erro transitório: mantém, conta tentativa, segue tentando os próximos. */
        TENTAR_DEPOIS,
        /** Item que o servidor recusa de vez: sai da fila pra não travar para sempre. */
        DESCARTAR
    }

    private FilaEnvio() {}

    /**
     * Constrói um item de TEXTO da fila, já com o id local.
     */
    public final JSONObject itemTexto(String conversaId, String criancaId, @NonNull String corpo,
                                      @NonNull String idLocal) throws JSONException {
        // A null conversa or crianca_id is stored as "". When draining, a blank value (or "null")
        // means the conversation still has to be opened.
        return new JSONObject()
                .put("id_local", idLocal)
                .put("tipo", "texto")
                .put("conversa", conversaId == null ? "" : conversaId)
                .put("crianca_id", criancaId == null ? "" : criancaId)
                .put("corpo", corpo)
                .put("quando_ms", System.currentTimeMillis())
                .put("tentativas", 0);
    }

    /**
     * Constrói um item de ÁUDIO da fila. O arquivo fica no disco e a fila guarda só o CAMINHO;
     * {@code seg} é a duração do áudio.
     */
    public final JSONObject itemAudio(String conversaId, String criancaId, @NonNull String arquivo, int seg,
                                      @NonNull String idLocal) throws JSONException {
        // Only the path is stored, so the file must stay on disk until the item leaves the queue.
        // apagarArquivo runs only at that point.
        return new JSONObject()
                .put("id_local", idLocal)
                .put("tipo", "audio")
                .put("conversa", conversaId == null ? "" : conversaId)
                .put("crianca_id", criancaId == null ? "" : criancaId)
                .put("arquivo", arquivo)
                .put("seg", seg)
                .put("quando_ms", System.currentTimeMillis())
                .put("tentativas", 0);
    }

    /** Id local novo (UUID aleatório). */
    public final String novoId() {
        return UUID.randomUUID().toString();
    }

    // ---------------------------------------------------------------------------------------
    // Drenagem.
    // ---------------------------------------------------------------------------------------

    /** Drena a fila, uma drenagem por vez. Nunca lança: em falha devolve 0. */
    public final int drenar(@NonNull Context ctx) {
        Context app = ctx.getApplicationContext();
        // The lock is static. A second caller waits for the running drain to finish instead of
        // skipping.
        synchronized (trava) {
            try {
                return INSTANCE.drenarDentro(app);
            } catch (Throwable e) {
                Log.w(TAG, "drenagem falhou: " + e.getMessage());
                // An exception before salvarFila leaves the stored queue exactly as it was read.
                return 0;
            }
        }
    }

    /** @return quantos itens chegaram ao servidor NESTA rodada (0 se nada ou sem rede). */
    private int drenarDentro(Context ctx) throws IOException, JSONException {
        RespStore store = new RespStore(ctx);
        JSONArray fila = store.fila();
        // An empty queue returns before the network check.
        if (fila.length() == 0) return 0;

        // Sem internet já encerra: evita uma chamada que só vai dar "sem rede" e desperdiçar vez.
        if (!Rede.INSTANCE.temInternet(ctx)) return 0;

        // Envia na ORDEM. Só a falta de REDE encerra os envios da rodada: os itens restantes ficam
        // na fila como estão.
        JSONArray ficaram = new JSONArray();
        boolean semRede = false;
        int enviados = 0;

        for (int i = 0; i < fila.length(); i++) {
            JSONObject item = fila.optJSONObject(i);
            // Entries that are not JSON objects are not copied to ficaram, so they are dropped
            // when the queue is saved.
            if (item == null) continue;

            // Once SEM_REDE has been seen, the remaining items are kept unchanged. They are not
            // sent and their tentativas is not incremented.
            if (semRede) {
                ficaram.put(item);
                continue;
            }

            Desfecho d = enviarItem(ctx, item);

            switch (d) {
                case ENVIADO:
                    enviados++;
                    store.removerMsgLocal(item.optString("id_local", ""));
                    // Only the local outbox copy and the file are removed. The item itself leaves
                    // the queue by not being added to ficaram.
                    apagarArquivo(item); // libera o arquivo de áudio, que não é mais preciso
                    break;
                case SEM_REDE:
                    ficaram.put(item);
                    semRede = true;
                    break;
                case TENTAR_DEPOIS:
                    // Example: an item saved with tentativas 29 fails again, t becomes 30 and it
                    // is discarded. Starting from 0, the 30th transient failure is the last one.
                    int t = item.optInt("tentativas", 0) + 1;
                    if (t >= MAX_TENTATIVAS) {
                        // Desiste: marca a mensagem local como falhou.
                        descartar(store, item);
                    } else {
                        // put changes the item in place and returns it, so the copy kept also
                        // carries a conversa resolved in enviarItem.
                        ficaram.put(item.put("tentativas", t));
                    }
                    break;
                case DESCARTAR:
                    descartar(store, item);
                    break;
            }
        }

        // The stored queue becomes the items that were kept, in their original order, followed by
        // what enfileirar appended while this drain was sending.
        synchronized (RespStore.travaFila) {
            JSONArray atual = store.fila();
            for (int i = fila.length(); i < atual.length(); i++) ficaram.put(atual.get(i));
            store.salvarFila(ficaram);
        }
        if (enviados > 0) Log.i(TAG, enviados + " item(ns) da fila chegaram ao servidor");
        return enviados;
    }

    /** Envia um item da fila. A conversa é resolvida aqui se ainda não havia (enfileirado offline). */
    private Desfecho enviarItem(Context ctx, JSONObject item) throws IOException, JSONException {
        String conversa = item.optString("conversa", "");
        // The literal text "null" counts as no conversation.
        if (StringsKt.isBlank(conversa) || conversa.equals("null")) conversa = null;

        // Sem conversa: abre A conversa PRIMEIRO (recados/direta) e a grava no item antes de enviar.
        if (conversa == null) {
            String criancaId = item.optString("crianca_id", "");
            // With neither a conversation nor a child, there is nowhere to deliver the item, so it
            // is dropped.
            if (StringsKt.isBlank(criancaId)) return Desfecho.DESCARTAR;

            RespApi.Resp r = abrirDireta(ctx, criancaId);
            if (r.getSemRede()) return Desfecho.SEM_REDE;
            JSONObject o = r.getJson();
            String novo = (o == null) ? "" : o.optString("conversa_id", "");
            if (!r.getOk() || StringsKt.isBlank(novo)) {
                // 5xx e sessão expirada são transitórios (mantém p/ tentar depois); o resto é destino inválido de vez.
                return (r.getCode() >= 500 || r.getSessaoExpirada()) ? Desfecho.TENTAR_DEPOIS : Desfecho.DESCARTAR;
            }
            conversa = novo;
            // The new id is written into the item. If the send below fails and the item is kept,
            // the next drain skips reopening the conversation.
            item.put("conversa", conversa);
        }

        RespApi.Resp resp;
        if ("audio".equals(item.optString("tipo", "texto"))) {
            File f = new File(item.optString("arquivo", ""));
            // A missing or empty audio file can never be sent, so the item is discarded rather
            // than retried.
            if (!f.exists() || f.length() == 0) return Desfecho.DESCARTAR;

            // Base64 sem quebras de linha.
            String b64 = Base64.encodeToString(FilesKt.readBytes(f), Base64.NO_WRAP);

            // The whole file is read into memory and grows by about a third as Base64.
            resp = RespApi.INSTANCE.chamar(ctx, "recados/audio/enviar",
                    new JSONObject().put("conversa", conversa)
                            .put("mime", "audio/mp4")
                            .put("audio_b64", b64)
                            .put("seg", item.optInt("seg", 0)));
        } else {
            resp = RespApi.INSTANCE.chamar(ctx, "recados/enviar",
                    new JSONObject().put("conversa", conversa)
                            .put("corpo", item.optString("corpo", "")));
        }
        return classificar(resp);
    }

    /**
     * Abre a conversa direta com a criança no servidor.
     */
    public final RespApi.Resp abrirDireta(@NonNull Context ctx, @NonNull String criancaId)
            throws JSONException {
        return RespApi.INSTANCE.chamar(ctx, "recados/direta",
                new JSONObject().put("outro_tipo", "crianca")
                        .put("outro_ref", criancaId));
    }

    private static Desfecho classificar(RespApi.Resp resp) {
        // The order matters: success first, then no network, and only then the HTTP code. 429 (too
        // many requests) counts as transient, like 5xx and an expired session.
        if (resp.getOk()) return Desfecho.ENVIADO;
        if (resp.getSemRede()) return Desfecho.SEM_REDE;
        if (resp.getCode() >= 500 || resp.getSessaoExpirada() || resp.getCode() == 429)
            return Desfecho.TENTAR_DEPOIS;
        return Desfecho.DESCARTAR; // 4xx de validação: repetir não vai resolver
    }

    /** Descarta um item e marca a mensagem local como falhou. */
    private void descartar(RespStore store, JSONObject item) throws JSONException {
        String idLocal = item.optString("id_local", "");
        // Only the first local message with the same id_local is marked. If none matches, nothing
        // is marked, but the file is still deleted.
        for (JSONObject m : store.msgsLocais()) {
            if (m.optString("id_local").equals(idLocal)) {
                JSONObject marcada = m.put("estado", "falhou");
                store.guardarMsgLocal(marcada);
                break;
            }
        }
        apagarArquivo(item);
        Log.w(TAG, "item descartado da fila (tipo=" + item.optString("tipo") + ")");
    }

    /** Apaga o arquivo de áudio do disco. Melhor esforço. */
    private void apagarArquivo(JSONObject item) {
        String arquivo = item.optString("arquivo", "");
        // Text items have no "arquivo", so they stop here.
        if (StringsKt.isBlank(arquivo)) return;
        try {
            File f = new File(arquivo);
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        } catch (Throwable e) {
            // melhor esforço
        }
    }
}
