// Stand-in for androidx.work:work-runtime, not the library: the common part of one-time and
// periodic work requests (worker class, tags, input, constraints, initial delay, backoff), as
// WorkManager in this package reads it.
package androidx.work;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public abstract class WorkRequest {
    public static final long DEFAULT_BACKOFF_DELAY_MILLIS = 30_000L;
    public static final long MAX_BACKOFF_MILLIS = 5L * 60L * 60L * 1000L;
    public static final long MIN_BACKOFF_MILLIS = 10_000L;

    private final UUID id;
    final Class<? extends ListenableWorker> workerClass;
    private final Set<String> tags;
    final Data inputData;
    final Constraints constraints;
    final long initialDelayMillis;
    final BackoffPolicy backoffPolicy;
    final long backoffDelayMillis;

    WorkRequest(Builder<?, ?> b) {
        this.id = b.id;
        this.workerClass = b.workerClass;
        this.tags = Collections.unmodifiableSet(new LinkedHashSet<>(b.tags));
        this.inputData = b.inputData;
        this.constraints = b.constraints;
        this.initialDelayMillis = b.initialDelayMillis;
        this.backoffPolicy = b.backoffPolicy;
        this.backoffDelayMillis = b.backoffDelayMillis;
    }

    public UUID getId() {
        return id;
    }

    public String getStringId() {
        return id.toString();
    }

    public Set<String> getTags() {
        return tags;
    }

    public abstract static class Builder<B extends Builder<?, ?>, W extends WorkRequest> {
        final Class<? extends ListenableWorker> workerClass;
        UUID id = UUID.randomUUID();
        final Set<String> tags = new LinkedHashSet<>();
        Data inputData = Data.EMPTY;
        Constraints constraints = Constraints.NONE;
        long initialDelayMillis;
        BackoffPolicy backoffPolicy = BackoffPolicy.EXPONENTIAL;
        long backoffDelayMillis = DEFAULT_BACKOFF_DELAY_MILLIS;

        Builder(Class<? extends ListenableWorker> workerClass) {
            this.workerClass = workerClass;
            tags.add(workerClass.getName());
        }

        abstract B getThis();

        abstract W buildInternal();

        public final B setConstraints(Constraints constraints) {
            this.constraints = constraints;
            return getThis();
        }

        public final B setInputData(Data inputData) {
            this.inputData = inputData;
            return getThis();
        }

        public final B addTag(String tag) {
            tags.add(tag);
            return getThis();
        }

        public B setInitialDelay(long duration, TimeUnit timeUnit) {
            this.initialDelayMillis = timeUnit.toMillis(duration);
            return getThis();
        }

        public B setInitialDelay(Duration duration) {
            this.initialDelayMillis = duration.toMillis();
            return getThis();
        }

        /** The delay is clamped to [MIN_BACKOFF_MILLIS, MAX_BACKOFF_MILLIS]. */
        public final B setBackoffCriteria(BackoffPolicy backoffPolicy, long backoffDelay,
                                          TimeUnit timeUnit) {
            this.backoffPolicy = backoffPolicy;
            this.backoffDelayMillis = Math.max(MIN_BACKOFF_MILLIS,
                    Math.min(MAX_BACKOFF_MILLIS, timeUnit.toMillis(backoffDelay)));
            return getThis();
        }

        public final B setBackoffCriteria(BackoffPolicy backoffPolicy, Duration duration) {
            return setBackoffCriteria(backoffPolicy, duration.toMillis(), TimeUnit.MILLISECONDS);
        }

        /** Builds the request; the builder then takes a fresh id, so it can build another. */
        public final W build() {
            W built = buildInternal();
            id = UUID.randomUUID();
            return built;
        }
    }
}
