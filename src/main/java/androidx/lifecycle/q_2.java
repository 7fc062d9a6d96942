package androidx.lifecycle;

import i7.Intrinsics;
import p7.CoroutineScope;
import y6.CoroutineContext;

public final class q_2 implements t_2, CoroutineScope {
    public final o_2 lifecycle;
    public final CoroutineContext coroutineContext;

    /**
     * If the lifecycle is already DESTROYED when the scope is built, its context is cancelled at
     * once.
     */
    public q_2(o_2 lifecycle, CoroutineContext coroutineContext) {
        Intrinsics.e(coroutineContext, "coroutineContext");
        this.lifecycle = lifecycle;
        this.coroutineContext = coroutineContext;
        if (((x_2) lifecycle).d == n_2.DESTROYED) {
            p7.w_2.b(coroutineContext, null);
        }
    }

    /**
     * On any event, once the state is at or below DESTROYED, the observer is removed and then the
     * context is cancelled.
     */
    @Override
    public final void a(v_2 source, m_2 event) {
        o_2 lifecycle = this.lifecycle;
        if (((x_2) lifecycle).d.compareTo(n_2.DESTROYED) <= 0) {
            lifecycle.b(this);
            p7.w_2.b(this.coroutineContext, null);
        }
    }

    @Override
    public final CoroutineContext getCoroutineContext() {
        return this.coroutineContext;
    }
}
