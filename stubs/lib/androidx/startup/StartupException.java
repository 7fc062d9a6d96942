// Stand-in for androidx.startup:startup-runtime (StartupException), not the library: the
// unchecked wrapper app.startup.StartupManager throws, written from that caller.
package androidx.startup;

public final class StartupException extends RuntimeException {
    public StartupException(Throwable throwable) {
        super(throwable);
    }
}
