// Stand-in for androidx.work:work-runtime, not the library: an in-memory WorkManager for one
// process (nothing survives a restart) that holds unique work only, one work per name. Enqueued
// work really runs: the worker is created with its (Context, WorkerParameters) constructor and run
// on one of a few background threads once its Constraints hold (rechecked every
// CONSTRAINT_RECHECK_MILLIS). Result.retry() runs it again after an exponential backoff (30 s,
// doubling, at most 5 h); periodic work runs again one interval (at least 15 min) after each
// success or failure, until cancelled. A thrown exception or a null result counts as failure.
// KEEP, the only policy here, leaves unfinished work under the name in place and replaces finished
// work.
//
// Test hooks (stand-in only, not library API):
//   WorkManager.runPendingForTesting(timeoutMillis) runs at once every work that is waiting
//     (backoff or period cut short; constraints still apply), waits for those runs and for any
//     run already going, and returns how many runs ended. Work a run puts back in the queue
//     (retry, next period) waits for the next call or its real delay.
//   WorkManager.uniqueWorkInfosForTesting(name) lists the work under a unique name (empty or one).
//   WorkManager.resetForTesting() drops the instance and all its work. getInstance also starts a
//     fresh instance by itself when the application context changes (a new Robolectric test).
// Real delays are kept unless a test calls these hooks.
package androidx.work;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class WorkManager {
    private static final String TAG = "WM-StandIn";
    /** How long work whose constraints do not hold waits before they are checked again. */
    private static final long CONSTRAINT_RECHECK_MILLIS = 15_000L;
    private static final long BACKOFF_MILLIS = 30_000L;
    private static final long MAX_BACKOFF_MILLIS = 5L * 60L * 60L * 1000L;
    private static final Operation DONE = new Operation() {
    };

    private static WorkManager instance;

    private final Context appContext;
    private final ScheduledThreadPoolExecutor executor;
    private final Object lock = new Object();
    /** The work under each unique name. Guarded by lock. */
    private final Map<String, Spec> works = new LinkedHashMap<>();
    private boolean shutDown;

    /** One work as this WorkManager keeps it. Guarded by lock. */
    private static final class Spec {
        final WorkRequest request;
        WorkInfo.State state = WorkInfo.State.ENQUEUED;
        int runAttemptCount;
        Future<?> future;
        ListenableWorker running;
        int generation;
        int checks;
        int runs;

        Spec(WorkRequest request) {
            this.request = request;
        }
    }

    private WorkManager(Context appContext) {
        this.appContext = appContext;
        final AtomicInteger n = new AtomicInteger();
        ThreadFactory threads = r -> {
            Thread t = new Thread(r, "WorkManager-standin-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        this.executor = new ScheduledThreadPoolExecutor(4, threads);
        this.executor.setRemoveOnCancelPolicy(true);
    }

    public static WorkManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) app = context;
        synchronized (WorkManager.class) {
            if (instance == null || instance.appContext != app) {
                if (instance != null) instance.shutDown();
                instance = new WorkManager(app);
            }
            return instance;
        }
    }

    public final Operation enqueueUniqueWork(String uniqueWorkName,
                                             ExistingWorkPolicy existingWorkPolicy,
                                             OneTimeWorkRequest work) {
        return enqueueUnique(uniqueWorkName, work);
    }

    public final Operation enqueueUniquePeriodicWork(String uniqueWorkName,
                                                     ExistingPeriodicWorkPolicy policy,
                                                     PeriodicWorkRequest work) {
        return enqueueUnique(uniqueWorkName, work);
    }

    public final Operation cancelUniqueWork(String uniqueWorkName) {
        synchronized (lock) {
            Spec spec = works.get(uniqueWorkName);
            if (spec != null && !spec.state.isFinished()) {
                spec.state = WorkInfo.State.CANCELLED;
                if (spec.future != null) spec.future.cancel(false);
                // For a Worker, stop() is ListenableWorker's empty body here, so doWork() runs on
                // to its end; in the library the worker would see isStopped() return true and get
                // onStopped().
                if (spec.running != null) spec.running.stop();
                lock.notifyAll();
            }
        }
        return DONE;
    }

    // ---- internals -------------------------------------------------------------------------

    /** KEEP: unfinished work under the name stays; otherwise work takes the name. */
    private Operation enqueueUnique(String uniqueWorkName, WorkRequest work) {
        synchronized (lock) {
            Spec old = works.get(uniqueWorkName);
            if (old == null || old.state.isFinished()) {
                Spec spec = new Spec(work);
                works.put(uniqueWorkName, spec);
                schedule(spec, 0L);
            }
        }
        return DONE;
    }

    /** Caller holds lock. */
    private void schedule(final Spec spec, long delayMillis) {
        spec.state = WorkInfo.State.ENQUEUED;
        if (shutDown) return;
        final int gen = ++spec.generation;
        spec.future = executor.schedule(() -> run(spec, gen), delayMillis, TimeUnit.MILLISECONDS);
    }

    /** One run of spec on an executor thread; a stale gen (rescheduled since) does nothing. */
    private void run(final Spec spec, int gen) {
        WorkRequest request;
        synchronized (lock) {
            if (shutDown || spec.state != WorkInfo.State.ENQUEUED || spec.generation != gen) {
                return;
            }
            request = spec.request;
            if (!request.constraints.areMet(appContext)) {
                spec.checks++;
                final int next = ++spec.generation;
                spec.future = executor.schedule(() -> run(spec, next), CONSTRAINT_RECHECK_MILLIS,
                        TimeUnit.MILLISECONDS);
                lock.notifyAll();
                return;
            }
            spec.state = WorkInfo.State.RUNNING;
        }
        ListenableWorker.Result result;
        try {
            ListenableWorker worker = request.workerClass
                    .getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(appContext, new WorkerParameters());
            synchronized (lock) {
                spec.running = worker;
                // For the same reason, a Worker cancelled before this point still runs doWork()
                // here, where the library would not start it.
                if (spec.state != WorkInfo.State.RUNNING) worker.stop();
            }
            result = worker.runStandIn();
            if (result == null) {
                Log.e(TAG, request.workerClass.getName() + " returned a null Result");
                result = ListenableWorker.Result.failure();
            }
        } catch (Throwable t) {
            Log.e(TAG, request.workerClass.getName() + " failed", t);
            result = ListenableWorker.Result.failure();
        }
        synchronized (lock) {
            spec.running = null;
            spec.checks++;
            spec.runs++;
            if (spec.state == WorkInfo.State.RUNNING) ended(spec, result);
            lock.notifyAll();
        }
    }

    /** Caller holds lock. */
    private void ended(Spec spec, ListenableWorker.Result result) {
        if (result == ListenableWorker.Result.retry()) {
            spec.runAttemptCount++;
            schedule(spec, (long) Math.min(MAX_BACKOFF_MILLIS,
                    BACKOFF_MILLIS * Math.pow(2, spec.runAttemptCount - 1)));
        } else if (spec.request instanceof PeriodicWorkRequest) {
            spec.runAttemptCount = 0;
            schedule(spec, ((PeriodicWorkRequest) spec.request).intervalMillis);
        } else {
            spec.state = result == ListenableWorker.Result.success()
                    ? WorkInfo.State.SUCCEEDED : WorkInfo.State.FAILED;
        }
    }

    private void shutDown() {
        synchronized (lock) {
            shutDown = true;
            for (Spec s : works.values()) {
                if (s.future != null) s.future.cancel(false);
                if (s.running != null) s.running.stop();
            }
            lock.notifyAll();
        }
        executor.shutdownNow();
    }

    // ---- test hooks (stand-in only) --------------------------------------------------------

    private static WorkManager current() {
        synchronized (WorkManager.class) {
            return instance;
        }
    }

    /**
     * Runs now every work that is waiting to run, waits until those runs and any run already
     * going have ended, or until timeoutMillis has passed, and returns how many runs ended. Work
     * whose constraints do not hold is checked once and does not run.
     */
    public static int runPendingForTesting(long timeoutMillis) {
        WorkManager wm = current();
        if (wm == null) return 0;
        return wm.runPending(timeoutMillis);
    }

    private int runPending(long timeoutMillis) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        Map<Spec, int[]> targets = new IdentityHashMap<>();
        synchronized (lock) {
            if (shutDown) return 0;
            for (final Spec s : works.values()) {
                if (s.state == WorkInfo.State.ENQUEUED) {
                    if (s.future != null) s.future.cancel(false);
                    final int gen = ++s.generation;
                    s.future = executor.submit(() -> run(s, gen));
                } else if (s.state != WorkInfo.State.RUNNING) {
                    continue;
                }
                targets.put(s, new int[] {s.checks + 1, s.runs});
            }
            while (true) {
                boolean waiting = false;
                for (Map.Entry<Spec, int[]> e : targets.entrySet()) {
                    Spec s = e.getKey();
                    if (s.checks < e.getValue()[0] && s.state != WorkInfo.State.CANCELLED) {
                        waiting = true;
                    }
                }
                long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                if (!waiting || shutDown || left <= 0) {
                    int ended = 0;
                    for (Map.Entry<Spec, int[]> e : targets.entrySet()) {
                        ended += e.getKey().runs - e.getValue()[1];
                    }
                    return ended;
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    deadline = System.nanoTime();
                }
            }
        }
    }

    /** The work under uniqueWorkName (an empty list when there is none). */
    public static List<WorkInfo> uniqueWorkInfosForTesting(String uniqueWorkName) {
        WorkManager wm = current();
        List<WorkInfo> out = new ArrayList<>();
        if (wm == null) return out;
        synchronized (wm.lock) {
            Spec s = wm.works.get(uniqueWorkName);
            if (s != null) out.add(new WorkInfo(s.state, s.runAttemptCount));
        }
        return out;
    }

    /** Drops the instance and all its work; the next getInstance starts empty. */
    public static void resetForTesting() {
        WorkManager wm;
        synchronized (WorkManager.class) {
            wm = instance;
            instance = null;
        }
        if (wm != null) wm.shutDown();
    }
}
