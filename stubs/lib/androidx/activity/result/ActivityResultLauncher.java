// Stand-in for androidx.activity:activity (ActivityResultLauncher), not the library: written from
// its callers.
package androidx.activity.result;

/** Starts the request of the contract it was registered with. */
public abstract class ActivityResultLauncher<I> {
    /**
     * The library also has unregister and getContract; this stub lacks them.
     */
    public abstract void launch(I input);
}
