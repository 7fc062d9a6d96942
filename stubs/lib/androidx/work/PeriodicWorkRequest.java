// Stand-in for androidx.work:work-runtime, not the library: a work that runs once per interval
// (after success or failure) until cancelled; a retry runs it again after the backoff.
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest extends WorkRequest {
    /** Shorter intervals are raised to this one, as the library does. */
    private static final long MIN_PERIODIC_INTERVAL_MILLIS = 15L * 60L * 1000L;

    final long intervalMillis;

    private PeriodicWorkRequest(Builder b) {
        super(b);
        this.intervalMillis = b.intervalMillis;
    }

    public static final class Builder extends WorkRequest.Builder<Builder, PeriodicWorkRequest> {
        private final long intervalMillis;

        public Builder(Class<? extends ListenableWorker> workerClass, long repeatInterval,
                       TimeUnit repeatIntervalTimeUnit) {
            super(workerClass);
            this.intervalMillis = Math.max(MIN_PERIODIC_INTERVAL_MILLIS,
                    repeatIntervalTimeUnit.toMillis(repeatInterval));
        }

        @Override
        public PeriodicWorkRequest build() {
            return new PeriodicWorkRequest(this);
        }
    }
}
