// Stand-in for com.google.android.gms:play-services-tasks, not the library: tells a running
// operation that its result is no longer wanted (see CancellationTokenSource).
package com.google.android.gms.tasks;

public abstract class CancellationToken {
    public abstract boolean isCancellationRequested();

    /** listener runs at once if the token is already canceled, otherwise when it is. */
    public abstract CancellationToken onCanceledRequested(OnTokenCanceledListener listener);
}
