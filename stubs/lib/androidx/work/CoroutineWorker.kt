// Stand-in for androidx.work:work-runtime-ktx, not the library: CoroutineWorker runs the suspend
// doWork() in runBlocking on WorkManager's background thread, in a Dispatchers.Default job that
// stop() cancels (see WorkManager in this package).
package androidx.work

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

abstract class CoroutineWorker(
    appContext: Context,
    params: WorkerParameters,
) : ListenableWorker(appContext, params) {

    @Volatile private var stopped = false
    @Volatile private var job: Job? = null

    abstract suspend fun doWork(): Result

    final override fun stop() {
        stopped = true
        job?.cancel()
    }

    final override fun runStandIn(): Result = runBlocking {
        val run = async(Dispatchers.Default) { doWork() }
        job = run
        if (stopped) run.cancel()
        run.await()
    }
}
