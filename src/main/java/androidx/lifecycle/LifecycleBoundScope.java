/*
 * Binds a coroutine context to an Android Lifecycle so the context is cancelled once the lifecycle
 * reaches DESTROYED. This happens either at construction or, after CoroutineBody's variant 0 has
 * added the scope as an observer, on the next lifecycle event.
 */
package androidx.lifecycle;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.JobKt;

/**
 * The constructor never calls addObserver. Until CoroutineBody's variant 0 runs, only the
 * construction-time check applies.
 */
public final class LifecycleBoundScope implements LifecycleEventObserver, CoroutineScope {
    public final Lifecycle lifecycle;
    public final CoroutineContext coroutineContext;

    /**
     * If the lifecycle is already DESTROYED when the scope is built, its context is cancelled at
     * once.
     */
    public LifecycleBoundScope(Lifecycle lifecycle, CoroutineContext coroutineContext) {
        Intrinsics.checkNotNullParameter(coroutineContext, "coroutineContext");
        this.lifecycle = lifecycle;
        this.coroutineContext = coroutineContext;
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            JobKt.cancel(coroutineContext, null);
        }
    }

    /**
     * On any event, once the state is at or below DESTROYED, the observer is removed and then the
     * context is cancelled.
     */
    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        Lifecycle lifecycle = this.lifecycle;
        // DESTROYED is the lowest Lifecycle.State, so this comparison holds only in DESTROYED.
        if (lifecycle.getCurrentState().compareTo(Lifecycle.State.DESTROYED) <= 0) {
            lifecycle.removeObserver(this);
            JobKt.cancel(this.coroutineContext, null);
        }
    }

    @Override
    public final CoroutineContext getCoroutineContext() {
        return this.coroutineContext;
    }
}
