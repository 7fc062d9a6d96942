// Stand-in for androidx.work:work-runtime, not the library: what WorkManager (this package) hands a
// worker it creates. The app's workers only pass it on to their superclass, so it carries nothing.
package androidx.work;

public final class WorkerParameters {
    WorkerParameters() {
    }
}
