// Stand-in for androidx.work:work-runtime, not the library: a snapshot of one work, as
// WorkManager's test accessors (this package) hand it back.
package androidx.work;

public final class WorkInfo {
    public enum State {
        ENQUEUED, RUNNING, SUCCEEDED, FAILED, CANCELLED;

        boolean isFinished() {
            return this == SUCCEEDED || this == FAILED || this == CANCELLED;
        }
    }

    private final State state;
    private final int runAttemptCount;

    WorkInfo(State state, int runAttemptCount) {
        this.state = state;
        this.runAttemptCount = runAttemptCount;
    }

    public State getState() {
        return state;
    }

    /** 0 on the first run; one more for every earlier run that ended in Result.retry(). */
    public int getRunAttemptCount() {
        return runAttemptCount;
    }
}
