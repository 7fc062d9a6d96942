// Stand-in for androidx.work:work-runtime, not the library: an in-memory WorkManager for one
// process (nothing survives a restart). Enqueued work really runs: the worker is created with its
// (Context, WorkerParameters) constructor and run on one of a few background threads, once its
// initial delay has passed and its Constraints hold (rechecked every CONSTRAINT_RECHECK_MILLIS).
// Result.retry() runs it again after the backoff (exponential or linear from 30 s, at most 5 h);
// periodic work runs again one interval (at least 15 min) after each success or failure, until
// cancelled. A thrown exception or a null result counts as failure.
//
// Test hooks (stand-in only, not library API):
//   WorkManager.runPendingForTesting(timeoutMillis) runs at once every work that is waiting
//     (initial delay, backoff or period cut short; constraints still apply), waits for those runs
//     and for any run already going, and returns how many runs ended. Work a run puts back in the
//     queue (retry, next period, an APPEND successor) waits for the next call or its real delay.
//   WorkManager.uniqueWorkInfosForTesting(name) / workInfosByTagForTesting(tag) list the works
//     under a unique name / tag (a worker's class name is always one of its tags), oldest first.
//   WorkManager.resetForTesting() drops the instance and all its work. getInstance also starts a
//     fresh instance by itself when the application context changes (a new Robolectric test).
// Real delays are kept unless a test calls these hooks.
package androidx.work;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class WorkManager {
    private static final String TAG = "WM-StandIn";
    /** How long work whose constraints do not hold waits before they are checked again. */
    static final long CONSTRAINT_RECHECK_MILLIS = 15_000L;
    private static final Operation DONE = new Operation() {
    };

    private static WorkManager instance;

    private final Context appContext;
    private final ScheduledThreadPoolExecutor executor;
    private final Object lock = new Object();
    private final Map<UUID, Spec> specs = new LinkedHashMap<>();
    private final Map<String, List<Spec>> uniqueNames = new LinkedHashMap<>();
    private boolean shutDown;

    /** One work as this WorkManager keeps it. Guarded by lock. */
    private static final class Spec {
        WorkRequest request;
        final String uniqueName;
        WorkInfo.State state = WorkInfo.State.ENQUEUED;
        int runAttemptCount;
        Data outputData = Data.EMPTY;
        Future<?> future;
        ListenableWorker running;
        Spec prerequisite;
        int generation;
        int checks;
        int runs;

        Spec(WorkRequest request, String uniqueName) {
            this.request = request;
            this.uniqueName = uniqueName;
        }

        boolean periodic() {
            return request instanceof PeriodicWorkRequest;
        }

        WorkInfo info() {
            return new WorkInfo(request.getId(), state, request.getTags(), runAttemptCount,
                    outputData);
        }
    }

    WorkManager(Context appContext) {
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

    // ---- enqueue ---------------------------------------------------------------------------

    public final Operation enqueue(WorkRequest workRequest) {
        return enqueue(Collections.singletonList(workRequest));
    }

    public final Operation enqueue(List<? extends WorkRequest> requests) {
        synchronized (lock) {
            for (WorkRequest r : requests) insert(new Spec(r, null));
        }
        return DONE;
    }

    public final Operation enqueueUniqueWork(String uniqueWorkName,
                                             ExistingWorkPolicy existingWorkPolicy,
                                             OneTimeWorkRequest work) {
        synchronized (lock) {
            List<Spec> named = named(uniqueWorkName);
            Spec last = named.isEmpty() ? null : named.get(named.size() - 1);
            boolean unfinished = false;
            for (Spec s : named) unfinished |= !s.state.isFinished();
            Spec spec = new Spec(work, uniqueWorkName);
            switch (existingWorkPolicy) {
                case KEEP:
                    if (unfinished) return DONE;
                    break;
                case APPEND:
                    if (last != null && last.state != WorkInfo.State.SUCCEEDED) {
                        append(spec, last);
                        return DONE;
                    }
                    break;
                case APPEND_OR_REPLACE:
                    if (last != null && !last.state.isFinished()) {
                        append(spec, last);
                        return DONE;
                    }
                    break;
                default: // REPLACE
                    break;
            }
            cancelAll(named);
            named.clear();
            named.add(spec);
            insert(spec);
        }
        return DONE;
    }

    /**
     * UPDATE gives unfinished periodic work under the name the new request's worker, interval,
     * constraints, tags and backoff, keeping its id, its next run time and its attempt count.
     */
    public final Operation enqueueUniquePeriodicWork(String uniqueWorkName,
                                                     ExistingPeriodicWorkPolicy policy,
                                                     PeriodicWorkRequest work) {
        synchronized (lock) {
            List<Spec> named = named(uniqueWorkName);
            Spec current = null;
            for (Spec s : named) if (!s.state.isFinished()) current = s;
            if (current != null && policy == ExistingPeriodicWorkPolicy.KEEP) return DONE;
            if (current != null && policy == ExistingPeriodicWorkPolicy.UPDATE) {
                if (!current.periodic()) {
                    Log.e(TAG, "Can't update OneTimeWorker to Periodic Worker. Update operation"
                            + " must preserve worker's type.");
                    return DONE;
                }
                current.request = new PeriodicWorkRequest(copyKeepingId(work, current));
                return DONE;
            }
            cancelAll(named);
            named.clear();
            Spec spec = new Spec(work, uniqueWorkName);
            named.add(spec);
            insert(spec);
        }
        return DONE;
    }

    private static PeriodicWorkRequest.Builder copyKeepingId(PeriodicWorkRequest work, Spec old) {
        PeriodicWorkRequest.Builder b = new PeriodicWorkRequest.Builder(work.workerClass,
                work.intervalMillis, TimeUnit.MILLISECONDS);
        b.id = old.request.getId();
        b.tags.addAll(work.getTags());
        b.inputData = work.inputData;
        b.constraints = work.constraints;
        b.initialDelayMillis = work.initialDelayMillis;
        b.backoffPolicy = work.backoffPolicy;
        b.backoffDelayMillis = work.backoffDelayMillis;
        return b;
    }

    // ---- cancel ----------------------------------------------------------------------------

    public final Operation cancelUniqueWork(String uniqueWorkName) {
        synchronized (lock) {
            cancelAll(named(uniqueWorkName));
        }
        return DONE;
    }

    public final Operation cancelAllWorkByTag(String tag) {
        synchronized (lock) {
            for (Spec s : new ArrayList<>(specs.values())) {
                if (s.request.getTags().contains(tag)) cancel(s);
            }
        }
        return DONE;
    }

    public final Operation cancelWorkById(UUID id) {
        synchronized (lock) {
            Spec s = specs.get(id);
            if (s != null) cancel(s);
        }
        return DONE;
    }

    // ---- internals (callers hold lock) -----------------------------------------------------

    private List<Spec> named(String name) {
        List<Spec> named = uniqueNames.get(name);
        if (named == null) {
            named = new ArrayList<>();
            uniqueNames.put(name, named);
        }
        return named;
    }

    private void insert(Spec spec) {
        if (shutDown || specs.containsKey(spec.request.getId())) return;
        specs.put(spec.request.getId(), spec);
        schedule(spec, spec.request.initialDelayMillis);
    }

    /** APPEND: spec waits for last; it fails or is cancelled along with last. */
    private void append(Spec spec, Spec last) {
        named(spec.uniqueName).add(spec);
        if (shutDown || specs.containsKey(spec.request.getId())) return;
        specs.put(spec.request.getId(), spec);
        if (last.state == WorkInfo.State.FAILED || last.state == WorkInfo.State.CANCELLED) {
            spec.state = last.state;
            return;
        }
        spec.prerequisite = last;
        spec.state = WorkInfo.State.BLOCKED;
    }

    private void schedule(final Spec spec, long delayMillis) {
        spec.state = WorkInfo.State.ENQUEUED;
        if (shutDown) return;
        final int gen = ++spec.generation;
        spec.future = executor.schedule(() -> run(spec, gen), Math.max(0L, delayMillis),
                TimeUnit.MILLISECONDS);
    }

    private void cancelAll(List<Spec> list) {
        for (Spec s : new ArrayList<>(list)) cancel(s);
    }

    private void cancel(Spec spec) {
        if (spec.state.isFinished()) return;
        spec.state = WorkInfo.State.CANCELLED;
        if (spec.future != null) spec.future.cancel(false);
        if (spec.running != null) spec.running.stop();
        finishDependents(spec, WorkInfo.State.CANCELLED);
        lock.notifyAll();
    }

    private void finishDependents(Spec spec, WorkInfo.State outcome) {
        for (Spec s : new ArrayList<>(specs.values())) {
            if (s.prerequisite != spec || s.state != WorkInfo.State.BLOCKED) continue;
            s.prerequisite = null;
            if (outcome == WorkInfo.State.SUCCEEDED) {
                schedule(s, s.request.initialDelayMillis);
            } else {
                s.state = outcome;
                finishDependents(s, outcome);
            }
        }
    }

    private static long backoffMillis(Spec spec) {
        WorkRequest r = spec.request;
        int attempt = Math.max(1, spec.runAttemptCount);
        double delay = r.backoffPolicy == BackoffPolicy.LINEAR
                ? (double) r.backoffDelayMillis * attempt
                : r.backoffDelayMillis * Math.pow(2, attempt - 1);
        return (long) Math.min(WorkRequest.MAX_BACKOFF_MILLIS, delay);
    }

    /** One run of spec on an executor thread; a stale gen (rescheduled since) does nothing. */
    private void run(final Spec spec, int gen) {
        WorkerParameters params;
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
            params = new WorkerParameters(request.getId(), request.inputData, request.getTags(),
                    spec.runAttemptCount);
        }
        ListenableWorker.Result result;
        try {
            ListenableWorker worker = request.workerClass
                    .getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(appContext, params);
            synchronized (lock) {
                spec.running = worker;
                if (spec.state != WorkInfo.State.RUNNING) worker.stop();
            }
            result = worker.runStandIn();
            if (result == null) {
                Log.e(TAG, request.workerClass.getName() + " returned a null Result");
                result = ListenableWorker.Result.failure();
            }
        } catch (Throwable t) {
            Log.e(TAG, "Work " + request.getId() + " (" + request.workerClass.getName()
                    + ") failed", t);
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

    private void ended(Spec spec, ListenableWorker.Result result) {
        Log.d(TAG, spec.request.workerClass.getSimpleName() + " " + spec.request.getId()
                + ": " + result);
        if (result instanceof ListenableWorker.Result.Retry) {
            spec.runAttemptCount++;
            schedule(spec, backoffMillis(spec));
        } else if (spec.periodic()) {
            spec.outputData = result.getOutputData();
            spec.runAttemptCount = 0;
            schedule(spec, ((PeriodicWorkRequest) spec.request).intervalMillis);
        } else {
            spec.outputData = result.getOutputData();
            spec.state = result instanceof ListenableWorker.Result.Success
                    ? WorkInfo.State.SUCCEEDED : WorkInfo.State.FAILED;
            finishDependents(spec, spec.state);
        }
    }

    private void shutDown() {
        synchronized (lock) {
            shutDown = true;
            for (Spec s : specs.values()) {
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
     * Runs now every work that is waiting to run (not BLOCKED behind another), waits until those
     * runs and any run already going have ended, or until timeoutMillis has passed, and returns
     * how many runs ended. Work whose constraints do not hold is checked once and does not run.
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
            for (final Spec s : specs.values()) {
                if (s.state == WorkInfo.State.ENQUEUED) {
                    if (s.future != null) s.future.cancel(false);
                    final int gen = ++s.generation;
                    s.future = executor.submit(() -> run(s, gen));
                } else if (s.state != WorkInfo.State.RUNNING) {
                    continue;
                }
                targets.put(s, new int[] {s.checks + 1, s.runs});
            }
            int ended = 0;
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
                    for (Map.Entry<Spec, int[]> e : targets.entrySet()) {
                        ended += e.getKey().runs - e.getValue()[1];
                    }
                    return ended;
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    left = 0;
                    deadline = System.nanoTime();
                }
            }
        }
    }

    /** The works under uniqueWorkName, oldest first (empty when there are none). */
    public static List<WorkInfo> uniqueWorkInfosForTesting(String uniqueWorkName) {
        WorkManager wm = current();
        List<WorkInfo> out = new ArrayList<>();
        if (wm == null) return out;
        synchronized (wm.lock) {
            List<Spec> named = wm.uniqueNames.get(uniqueWorkName);
            if (named != null) for (Spec s : named) out.add(s.info());
        }
        return out;
    }

    /** The works tagged tag (a worker's class name is always a tag), oldest first. */
    public static List<WorkInfo> workInfosByTagForTesting(String tag) {
        WorkManager wm = current();
        List<WorkInfo> out = new ArrayList<>();
        if (wm == null) return out;
        synchronized (wm.lock) {
            for (Spec s : wm.specs.values()) {
                if (s.request.getTags().contains(tag)) out.add(s.info());
            }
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
