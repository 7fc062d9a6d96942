package br.com.cymera.crianca.sos

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Drena a fila offline de SOS em segundo plano, via WorkManager.
 */
class SosFilaWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    override suspend fun doWork(): ListenableWorker.Result {
        // Drenar a fila usa a rede: fica fora da thread principal.
        return withContext(Dispatchers.IO) {
            // Success is reported only when drenar returns true; any other outcome takes the other
            // branch.
            if (SosFila.drenar(applicationContext)) {
                ListenableWorker.Result.success()
            } else {
                ListenableWorker.Result.retry()
            }
        }
    }
}
