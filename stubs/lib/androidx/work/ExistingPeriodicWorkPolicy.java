// Stand-in for androidx.work:work-runtime, not the library: what enqueueUniquePeriodicWork does
// when unfinished work holds the name.
package androidx.work;

public enum ExistingPeriodicWorkPolicy {
    REPLACE, KEEP, UPDATE, CANCEL_AND_REENQUEUE
}
