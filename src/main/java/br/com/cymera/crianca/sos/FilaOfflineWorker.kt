/*
 * Runs FilaOffline.drenar on the IO dispatcher once the network constraint is met, and asks for a
 * retry while entries remain or the drain fails.
 */
package br.com.cymera.crianca.sos

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FilaOfflineWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result =
        withContext(Dispatchers.IO) {
            if (FilaOffline.drenar(applicationContext)) Result.success() else Result.retry()
        }
}
