// Stand-in for androidx.work:work-runtime, not the library: how the wait before a retried run
// grows.
package androidx.work;

public enum BackoffPolicy {
    EXPONENTIAL, LINEAR
}
