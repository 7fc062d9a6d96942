// Stand-in for androidx.work:work-runtime, not the library: what enqueueUniquePeriodicWork does
// when unfinished work holds the name (KEEP: leave it; finished work is replaced).
package androidx.work;

public enum ExistingPeriodicWorkPolicy {
    KEEP
}
