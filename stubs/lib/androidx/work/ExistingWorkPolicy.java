// Stand-in for androidx.work:work-runtime, not the library: what enqueueUniqueWork does when
// unfinished work holds the name.
package androidx.work;

public enum ExistingWorkPolicy {
    REPLACE, KEEP, APPEND, APPEND_OR_REPLACE
}
