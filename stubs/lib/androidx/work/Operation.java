// Stand-in for androidx.work:work-runtime, not the library: what enqueue/cancel return. The
// stand-in WorkManager applies every request before returning, so there is nothing to wait for
// (the library's getState()/getResult() are not provided).
package androidx.work;

public interface Operation {
}
