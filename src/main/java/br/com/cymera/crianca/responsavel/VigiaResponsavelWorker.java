package br.com.cymera.crianca.responsavel;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.b0_2;
import androidx.work.c0_2;

import java.util.concurrent.TimeUnit;

/**
 * Rede de segurança do vigia: trabalho periódico (15 min) que, com o responsável logado, garante o
 * serviço vivo e, se ainda assim ele não estiver, executa o pulso direto.
 */
public final class VigiaResponsavelWorker extends Worker {
    private static final String TAG = "GkVigiaRespWorker";
    private static final String NOME_TRABALHO = "gk_vigia_responsavel";

    public static final Companion Companion = new Companion();

    public VigiaResponsavelWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /** Execução periódica agendada por {@link Companion#agendar}. */
    @Override
    public androidx.work.r_2 doWork() {
        Context context = getApplicationContext();
        RespStore respStore2;
        try {
            // A store that fails to build is handled like a logged-out user.
            respStore2 = new RespStore(context);
        } catch (Throwable e) {
            respStore2 = null;
        }

        // Every path returns the same r_2.a() result, whether or not anything ran.
        if (respStore2 == null) {
            return androidx.work.r_2.a();
        } else if (!respStore2.getLogado()) {
            return androidx.work.r_2.a();
        } else {
            VigiaResponsavelService.Companion companion1 = VigiaResponsavelService.Companion;
            companion1.garantirVivo(context);
            // The pulse runs directly only when garantirVivo did not leave the service alive.
            if (!companion1.getVivo()) {
                PulsoResponsavel.INSTANCE.executar(context, "worker");
            }
        }
        return androidx.work.r_2.a();
    }

    public static final class Companion {
        private Companion() {
        }

        public final void agendar(final Context context) {
            try {
                // The job repeats every 15 minutes.
                c0_2 request = (c0_2) new b0_2(VigiaResponsavelWorker.class, 15L, TimeUnit.MINUTES).a();
                // The unique name must match the one in cancelar, which is also NOME_TRABALHO, or
                // the job can't be cancelled.
                t1.p_2.M(context.getApplicationContext()).L("gk_vigia_responsavel", request);
            } catch (Throwable e) {
                // Scheduling errors are only logged; the caller never sees an exception.
                Log.e("GkVigiaRespWorker", "nao consegui agendar o resgate: " + e.getMessage());
            }
        }

        public final void cancelar(final Context context) {
            try {
                t1.p_2 workManager = t1.p_2.M(context.getApplicationContext());
                workManager.g.a(new c2.c_2(workManager, "gk_vigia_responsavel", true));
            } catch (Throwable e) {
                // Falha ao cancelar é ignorada.
            }
        }
    }
}
