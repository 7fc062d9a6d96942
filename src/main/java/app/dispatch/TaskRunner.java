package app.dispatch;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.graphics.Typeface;
import android.os.StrictMode;
import android.util.Log;

import androidx.work.impl.workers.ConstraintTrackingWorker;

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

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

// Runnable genérico: `kind` escolhe qual ação executar com `target` e `arg`.
public final class TaskRunner implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;

    /**
     * The argument order (target, kind, arg) differs from the field order.
     */
    public TaskRunner(Object target, int kind, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        try {
        switch (kind) {
            case 0: ((ButtonState) target).applyTypeface((Typeface) arg); break;
            case 1: {
                JobService service = (JobInfoSchedulerService) target;
                // false tells JobScheduler not to reschedule this job.
                service.jobFinished((JobParameters) arg, false);
            }
            break;
            case 2: SireneResp.startCommandTask((SireneResp) target, (Context) arg); break;
            case 3: VigiaResponsavelService.pedirFixAgoraTask((VigiaResponsavelService) target, (String) arg); break;
            case 4: CheckIn.entregarResultado((h7.l_2) target, (CheckIn.Resultado) arg); break;
            case 5: FilaOffline.drenarAsyncTask((FilaOffline) target, (Context) arg); break;
            case 6: SirenePanico.startCommandTask((SirenePanico) target, (Context) arg); break;
            case 7: SosPanico.dispararTask((AtomicBoolean) target, (SosPanicoJobFunction) arg); break;
            case 8: {
                c2.t_2 wrapper = (c2.t_2) this.target;
                d2.k_2 future = (d2.k_2) this.arg;
                if (!(wrapper.i.i_2 instanceof d2.a_2)) {
                    future.k(wrapper.l.getForegroundInfoAsync());
                } else {
                    future.cancel(true);
                }
            }
            break;
            case 9: {
                com.google.firebase.messaging.q_2 messageTask = (com.google.firebase.messaging.q_2) this.target;
                e4.j_2 completer = (e4.j_2) this.arg;
                try {
                    completer.a(messageTask.a());
                } catch (Exception e) {
                    completer.a.k(e);
                }
            }
            break;
            case 10: {
                ConstraintTrackingWorker constraintTrackingWorker = (ConstraintTrackingWorker) this.target;
                f5.a_2 listenerFuture = (f5.a_2) this.arg;
                Object lock = constraintTrackingWorker.j;
                // Both branches touch l under lock j, so reading k and completing l happen as one
                // step.
                synchronized (lock) {
                    if (constraintTrackingWorker.k) {
                        d2.k_2 future = constraintTrackingWorker.l;
                        String str = f2.a_2.a;
                        future.i(new androidx.work.p_2());
                    } else {
                        constraintTrackingWorker.l.k(listenerFuture);
                    }
                }
            }
            break;
            case 11: {
                c2.n_2 executor = (c2.n_2) this.target;
                Runnable command = (Runnable) this.arg;
                try {
                    command.run();
                    // Returns instead of breaking; the finally still calls executor.a() when
                    // command throws, so it runs exactly once per command.
                    return;
                } finally {
                    executor.a();
                }
            }
            case 12:
                CaixaLocal.postarSucessoCallback((CaixaLocal) this.target, (h7.a_2) this.arg);
                break;
            case 13:
                MensagensActivity msg = (MensagensActivity) this.target;
                GravadorAudio.Resultado resultado = (GravadorAudio.Resultado) this.arg;
                Object bytesFailure;
                try {
                    bytesFailure = f7.c_2.J(resultado.getArquivo());
                } catch (Throwable e) {
                    bytesFailure = f8.d_2.h(e);
                }
                byte[] bytes = (byte[]) (bytesFailure instanceof u6.e_2 ? null : bytesFailure);
                if (bytes == null || bytes.length == 0) {
                    msg.runOnUiThread(new MensagemUiAction(msg, 4));
                    break;
                }
                String conversa = msg.conversaAtual;
                if (conversa == null) {
                    Object idFailure;
                    try {
                        idFailure = RecadosApi.INSTANCE.conversaPadraoBloqueante(msg);
                    } catch (Throwable e) {
                        idFailure = f8.d_2.h(e);
                    }
                    conversa = (String) (idFailure instanceof u6.e_2 ? null : idFailure);
                }
                // Caches the looked-up conversation on the activity; when it is still null, the
                // next recording runs the blocking lookup again.
                msg.conversaAtual = conversa;
                ApiResponse enviarAudio = conversa != null
                        ? RecadosApi.INSTANCE.enviarAudio(msg, conversa, bytes, resultado.getSegundos())
                        : null;
                if (enviarAudio == null || !enviarAudio.isSuccessful()) {
                    // A response whose code is not -1 is a failure the server itself returned, so
                    // the audio is deleted rather than queued. A missing response or code -1 falls
                    // through to the offline queue.
                    if (enviarAudio != null && enviarAudio.code != -1) {
                        try {
                            resultado.getArquivo().delete();
                        } catch (Throwable e) {
                            f8.d_2.h(e);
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
                        renomeado = f8.d_2.h(e);
                    }
                    // A u6.e_2 result counts as not moved, the same as renameTo returning false.
                    boolean movido = (Boolean) (renomeado instanceof u6.e_2 ? Boolean.FALSE : renomeado);
                    if (!movido) {
                        Object copiado;
                        try {
                            f7.c_2.I(resultado.getArquivo(), file);
                            resultado.getArquivo().delete();
                            copiado = Boolean.TRUE;
                        } catch (Throwable e) {
                            copiado = f8.d_2.h(e);
                        }
                        movido = (Boolean) (copiado instanceof u6.e_2 ? Boolean.FALSE : copiado);
                    }
                    // The queue entry is written only when the file really is in the queue folder;
                    // either way the user sees UI action 5.
                    if (movido) {
                        JSONObject extra = new JSONObject().put("mime", "audio/mp4").put("seg", resultado.getSegundos());
                        // The conversation is null here when its lookup failed, so the entry then
                        // carries only mime and duration.
                        if (conversa != null) {
                            extra.put("conversa", conversa);
                        }
                        FilaOffline filaOffline = FilaOffline.INSTANCE;
                        filaOffline.guardar(msg, "recados/audio/enviar", extra, file);
                    }
                    msg.runOnUiThread(new MensagemUiAction(msg, 5));
                    break;
                }
                try {
                    resultado.getArquivo().delete();
                } catch (Throwable e) {
                    f8.d_2.h(e);
                }
                Log.i("GkMensagensTela", "audio de " + resultado.getSegundos() + "s enviado");
                // Success goes through the activity's executor, while the failure paths use
                // runOnUiThread.
                msg.executor.execute(new MensagemUiAction(msg, 1));
                break;
            case 14: {
                t1.f_2 source = (t1.f_2) this.target;
                b2.j_2 workId = (b2.j_2) this.arg;
                // Listeners are notified while holding source.k, so a listener must not block on
                // that lock from another thread.
                synchronized (source.k) {
                    ArrayList listeners = source.j;
                    // Size is read once under the lock; the list cannot change mid-loop unless a
                    // listener changes it from this thread.
                    int size = listeners.size();
                    int i = 0;
                    while (i < size) {
                        Object listener = listeners.get(i);
                        i++;
                        ((t1.c_2) listener).c(workId, false);
                    }
                }
                break;
            }
            case 15: {
                t1.t_2 job = (t1.t_2) this.target;
                Future future = (f5.a_2) this.arg;
                if (job.y.i_2 instanceof d2.a_2) {
                    future.cancel(true);
                }
                break;
            }
            case 16: {
                u1.d_2 holder = (u1.d_2) this.target;
                t1.k_2 token = (t1.k_2) this.arg;
                holder.b.l(token, 3);
                break;
            }
            case 17: {
                y5.n_2 provider = (y5.n_2) this.target;
                j6.a_2 delegate = (j6.a_2) this.arg;
                // Checked outside the lock, so a second call throws. Two calls racing past the
                // check can both assign.
                if (provider.b != y5.n_2.d) {
                    throw new IllegalStateException("provide() can be called only once.");
                }
                synchronized (provider) {
                    // Clears a before b takes the delegate, both under the provider's monitor.
                    provider.a = null;
                    provider.b = delegate;
                }
                break;
            }
            case 18: {
                y5.m_2 collector = (y5.m_2) this.target;
                j6.a_2 provider = (j6.a_2) this.arg;
                synchronized (collector) {
                    // While b is null the provider is kept for later; otherwise get() is called
                    // now and its value is added to b.
                    if (collector.b == null) {
                        collector.a.add(provider);
                    } else {
                        collector.b.add(provider.get());
                    }
                }
                break;
            }
            case 19: {
                List<y1.c_2> listeners = (List<y1.c_2>) this.target;
                z1.e_2 notifier = (z1.e_2) this.arg;
                for (y1.c_2 listener : listeners) {
                    listener.a(notifier.e);
                }
                break;
            }
            case 20: {
                z5.a_2 factory = (z5.a_2) this.target;
                Runnable command = (Runnable) this.arg;
                // Priority and StrictMode policy are set on the current thread and stay set after
                // command returns.
                android.os.Process.setThreadPriority(factory.c);
                StrictMode.ThreadPolicy policy = factory.d;
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy);
                }
                command.run();
                break;
            }
            default: {
                Callable callable = (Callable) this.target;
                q0.c_2 completer = (q0.c_2) this.arg;
                try {
                    Object result = callable.call();
                    z5.g_2 future = (z5.g_2) completer.j;
                    // A null result is replaced by p.g_2.o, because null is the expected value in
                    // the compare-and-set below.
                    Object value = result == null ? p.g_2.o : result;
                    // Completes only when the value is still null, and calls p.g_2.d only when
                    // this call made the change. A future that already holds a value keeps it.
                    if (p.g_2.n.h(future, null, value)) {
                        p.g_2.d(future);
                    }
                } catch (Exception e) {
                    completer.j(e);
                }
                break;
            }
        }
        } catch (Throwable t) {
            // Every failure, including checked ones such as JSONException from JSONObject.put,
            // leaves run() as the original Throwable without a wrapper.
            throw sneakyThrow(t);
        }
    }

    // Relança a exceção original sem precisar declará-la (ex.: JSONException).
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
