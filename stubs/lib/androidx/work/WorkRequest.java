// Stand-in for androidx.work:work-runtime, not the library: the common part of one-time and
// periodic work requests (worker class and constraints), as WorkManager in this package reads it.
package androidx.work;

public abstract class WorkRequest {
    final Class<? extends ListenableWorker> workerClass;
    final Constraints constraints;

    WorkRequest(Builder<?, ?> b) {
        this.workerClass = b.workerClass;
        this.constraints = b.constraints;
    }

    public abstract static class Builder<B extends Builder<?, ?>, W extends WorkRequest> {
        final Class<? extends ListenableWorker> workerClass;
        Constraints constraints = new Constraints.Builder().build();

        Builder(Class<? extends ListenableWorker> workerClass) {
            this.workerClass = workerClass;
        }

        @SuppressWarnings("unchecked")
        public final B setConstraints(Constraints constraints) {
            this.constraints = constraints;
            return (B) this;
        }

        public abstract W build();
    }
}
