package br.com.cymera.crianca.responsavel;

import android.content.Context;
import android.util.Log;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker.Result;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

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
    public Result doWork() {
        Context context = getApplicationContext();
        RespStore respStore2;
        try {
            // A store that fails to build is handled like a logged-out user.
            respStore2 = new RespStore(context);
        } catch (Throwable e) {
            respStore2 = null;
        }

        // Every path returns the same success result, whether or not anything ran.
        if (respStore2 == null) {
            return Result.success();
        } else if (!respStore2.getLogado()) {
            return Result.success();
        } else {
            VigiaResponsavelService.Companion companion1 = VigiaResponsavelService.Companion;
            companion1.garantirVivo(context);
            // The pulse runs directly only when garantirVivo did not leave the service alive.
            if (!companion1.getVivo()) {
                PulsoResponsavel.INSTANCE.executar(context, "worker");
            }
        }
        return Result.success();
    }

    public static final class Companion {
        private Companion() {
        }

        public static void agendar(final Context context) {
            try {
                // The job repeats every 15 minutes.
                PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(VigiaResponsavelWorker.class, 15L, TimeUnit.MINUTES).build();
                // The unique name must match the one in cancelar, which is also NOME_TRABALHO, or
                // the job can't be cancelled.
                WorkManager.getInstance(context.getApplicationContext()).enqueueUniquePeriodicWork("gk_vigia_responsavel", ExistingPeriodicWorkPolicy.KEEP, request);
            } catch (Throwable e) {
                // Scheduling errors are only logged; the caller never sees an exception.
                Log.e("GkVigiaRespWorker", "nao consegui agendar o resgate: " + e.getMessage());
            }
        }

        public static void cancelar(final Context context) {
            try {
                WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
                workManager.cancelUniqueWork("gk_vigia_responsavel");
            } catch (Throwable e) {
                // Falha ao cancelar é ignorada.
            }
        }
    }
}
