// Stand-in for androidx.work:work-runtime, not the library: Worker runs doWork() on one of
// WorkManager's background threads (see WorkManager in this package).
package androidx.work;

import android.content.Context;

public abstract class Worker extends ListenableWorker {
    public Worker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /** Synchronous work, called on a background thread. */
    public abstract Result doWork();

    @Override
    final Result runStandIn() {
        return doWork();
    }
}
