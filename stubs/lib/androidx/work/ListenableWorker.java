// Stand-in for androidx.work:work-runtime, not the library: ListenableWorker with the members the
// app calls. WorkManager (this package) creates the worker and calls runStandIn() on one of its
// background threads, and stop() when the work is cancelled meanwhile; startWork()/ListenableFuture
// are not provided.
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {
    private final Context appContext;

    public ListenableWorker(Context appContext, WorkerParameters workerParams) {
        this.appContext = appContext;
    }

    public final Context getApplicationContext() {
        return appContext;
    }

    /** Called once when the work is cancelled while this worker runs. Stand-in internal. */
    void stop() {
    }

    /** Runs the work to its end on the calling (background) thread. Stand-in internal. */
    abstract Result runStandIn() throws Exception;

    /** What a run of the work ended with. */
    public static final class Result {
        /**
         * Each factory hands back one shared instance, which WorkManager compares with ==; the
         * library's success() makes a new Success on each call.
         */
        private static final Result SUCCESS = new Result();
        private static final Result RETRY = new Result();
        private static final Result FAILURE = new Result();

        private Result() {
        }

        public static Result success() {
            return SUCCESS;
        }

        public static Result retry() {
            return RETRY;
        }

        public static Result failure() {
            return FAILURE;
        }
    }
}
