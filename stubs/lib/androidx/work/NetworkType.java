// Stand-in for androidx.work:work-runtime, not the library: network a work needs before it runs.
package androidx.work;

public enum NetworkType {
    CONNECTED
}
