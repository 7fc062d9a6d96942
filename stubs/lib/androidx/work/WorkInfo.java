// Stand-in for androidx.work:work-runtime, not the library: a snapshot of one work, as
// WorkManager's test accessors (this package) hand it back.
package androidx.work;

import java.util.Set;
import java.util.UUID;

public final class WorkInfo {
    public enum State {
        ENQUEUED, RUNNING, SUCCEEDED, FAILED, BLOCKED, CANCELLED;

        public boolean isFinished() {
            return this == SUCCEEDED || this == FAILED || this == CANCELLED;
        }
    }

    private final UUID id;
    private final State state;
    private final Set<String> tags;
    private final int runAttemptCount;
    private final Data outputData;

    WorkInfo(UUID id, State state, Set<String> tags, int runAttemptCount, Data outputData) {
        this.id = id;
        this.state = state;
        this.tags = tags;
        this.runAttemptCount = runAttemptCount;
        this.outputData = outputData;
    }

    public UUID getId() {
        return id;
    }

    public State getState() {
        return state;
    }

    public Set<String> getTags() {
        return tags;
    }

    public int getRunAttemptCount() {
        return runAttemptCount;
    }

    public Data getOutputData() {
        return outputData;
    }

    @Override
    public String toString() {
        return "WorkInfo{id=" + id + ", state=" + state + ", tags=" + tags
                + ", runAttemptCount=" + runAttemptCount + '}';
    }
}
