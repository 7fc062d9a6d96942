/*
 * Runs one deferred action picked by the integer kind, handing the stored target and arg to a
 * static task method or callback. Most kinds are a single call. Kind 13 uploads a recorded audio
 * clip: it reads the file, reuses or fetches a conversation id, sends the audio, and then either
 * deletes the file, queues it offline, or reports success. Any Throwable raised inside run is
 * rethrown unchanged through sneakyThrow. Kinds with no case, such as 1 or 8, do nothing.
 */
package app.dispatch;

import android.content.Context;
import android.util.Log;

import api.ApiResponse;

import app.listeners.MensagemUiAction;

import br.com.cymera.crianca.mensagens.CaixaLocal;
import br.com.cymera.crianca.mensagens.GravadorAudio;
import br.com.cymera.crianca.mensagens.RecadosApi;
import br.com.cymera.crianca.responsavel.SireneResp;
import br.com.cymera.crianca.responsavel.VigiaResponsavelService;
import br.com.cymera.crianca.sos.CheckIn;
import br.com.cymera.crianca.sos.FilaOffline;
import br.com.cymera.crianca.sos.SirenePanico;
import br.com.cymera.crianca.sos.SosPanico;
import br.com.cymera.crianca.sos.SosPanicoJobFunction;
import br.com.cymera.crianca.ui.MensagensActivity;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.io.ConstantsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

// Runnable genérico: `kind` escolhe qual ação executar com `target` e `arg`.
public final class TaskRunner implements Runnable {
    public final int kind;
    /**
     * The runtime types of target and arg must match what the case for kind casts them to; a
     * mismatch throws ClassCastException, which is rethrown from run.
     */
    public final Object target;
    public final Object arg;

    public TaskRunner(Object target, int kind, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        // The try around the whole switch lets checked exceptions leave run, even though
        // Runnable.run declares none.
        try {
        switch (kind) {
            case 2: SireneResp.startCommandTask((SireneResp) target, (Context) arg); break;
            case 3: VigiaResponsavelService.pedirFixAgoraTask((VigiaResponsavelService) target, (String) arg); break;
            case 4: CheckIn.entregarResultado((Function1) target, (CheckIn.Resultado) arg); break;
            case 5: FilaOffline.drenarAsyncTask((FilaOffline) target, (Context) arg); break;
            case 6: SirenePanico.startCommandTask((SirenePanico) target, (Context) arg); break;
            case 7: SosPanico.dispararTask((AtomicBoolean) target, (SosPanicoJobFunction) arg); break;
            case 12:
                CaixaLocal.postarSucessoCallback((CaixaLocal) this.target, (Function0) this.arg);
                break;
            case 13:
                MensagensActivity msg = (MensagensActivity) this.target;
                GravadorAudio.Resultado resultado = (GravadorAudio.Resultado) this.arg;
                Object bytesFailure;
                try {
                    // A read failure becomes a Result.Failure, and the next line maps it to null,
                    // so an unreadable file and an empty file both lead to UI action 4 and no
                    // upload.
                    bytesFailure = FilesKt.readBytes(resultado.getArquivo());
                } catch (Throwable e) {
                    bytesFailure = ResultKt.createFailure(e);
                }
                byte[] bytes = (byte[]) (bytesFailure instanceof Result.Failure ? null : bytesFailure);
                if (bytes == null || bytes.length == 0) {
                    msg.runOnUiThread(new MensagemUiAction(msg, 4));
                    break;
                }
                // The conversation id is cached on the activity and fetched only when absent; if
                // the blocking fetch fails, null is written back, so a later run fetches again.
                String conversa = msg.conversaId;
                if (conversa == null) {
                    Object idFailure;
                    try {
                        idFailure = RecadosApi.INSTANCE.conversaPadraoBloqueante(msg);
                    } catch (Throwable e) {
                        idFailure = ResultKt.createFailure(e);
                    }
                    conversa = (String) (idFailure instanceof Result.Failure ? null : idFailure);
                }
                msg.conversaId = conversa;
                // When no conversation id is known, no upload is tried and enviarAudio stays null,
                // which the code below treats the same as a response with code -1.
                ApiResponse enviarAudio = conversa != null
                        ? RecadosApi.INSTANCE.enviarAudio(msg, conversa, bytes, resultado.getSegundos())
                        : null;
                if (enviarAudio == null || !enviarAudio.isSuccessful()) {
                    // Any other failing code means the server answered, so the clip is discarded
                    // and action 6 is shown. For example, code 500 deletes the file, while code -1
                    // or a null response falls through to the offline queue.
                    if (enviarAudio != null && enviarAudio.code != -1) {
                        try {
                            resultado.getArquivo().delete();
                        } catch (Throwable e) {
                            ResultKt.createFailure(e);
                        }
                        msg.runOnUiThread(new MensagemUiAction(msg, 6));
                        break;
                    }
                    // Sem resposta do servidor: move o áudio para a fila offline
                    File file = new File(FilaOffline.INSTANCE.pasta(msg), UUID.randomUUID() + ".m4a");
                    Object renomeado;
                    try {
                        renomeado = resultado.getArquivo().renameTo(file);
                    } catch (Throwable e) {
                        renomeado = ResultKt.createFailure(e);
                    }
                    // A Result.Failure counts as not moved, the same as renameTo returning false.
                    boolean movido = (Boolean) (renomeado instanceof Result.Failure ? Boolean.FALSE : renomeado);
                    // When the rename does not succeed, the code copies and then deletes; copyTo
                    // with overwrite false throws if the target already exists, and that also
                    // counts as not moved.
                    if (!movido) {
                        Object copiado;
                        try {
                            FilesKt.copyTo(resultado.getArquivo(), file, false, ConstantsKt.DEFAULT_BUFFER_SIZE);
                            resultado.getArquivo().delete();
                            copiado = Boolean.TRUE;
                        } catch (Throwable e) {
                            copiado = ResultKt.createFailure(e);
                        }
                        movido = (Boolean) (copiado instanceof Result.Failure ? Boolean.FALSE : copiado);
                    }
                    // If neither the move nor the copy worked, nothing is queued and the original
                    // file stays where it was, yet UI action 5 is still shown.
                    if (movido) {
                        JSONObject extra = new JSONObject().put("mime", "audio/mp4").put("seg", resultado.getSegundos());
                        // conversa can be null here when the id fetch failed, so the key is then
                        // left out of the queued metadata.
                        if (conversa != null) {
                            extra.put("conversa", conversa);
                        }
                        FilaOffline filaOffline = FilaOffline.INSTANCE;
                        filaOffline.guardar(msg, "recados/audio/enviar", extra, file);
                    }
                    msg.runOnUiThread(new MensagemUiAction(msg, 5));
                    break;
                }
                // Only a successful upload reaches this point: the local file is deleted, the
                // duration is logged, and the activity reloads.
                try {
                    resultado.getArquivo().delete();
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                }
                Log.i("GkMensagensTela", "audio de " + resultado.getSegundos() + "s enviado");
                msg.recarregar();
                break;
        }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Relança a exceção original sem precisar declará-la (ex.: JSONException).
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, and the erased cast checks nothing,
        // so the original throwable, checked or not, is thrown; the RuntimeException return type
        // only lets callers write throw, and the method never returns.
        throw (T) thrown;
    }
}
