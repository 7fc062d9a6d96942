package androidx.lifecycle;

import android.os.Bundle;

import java.util.Map;
import java.util.Set;

import i7.Intrinsics;
import j1.SavedStateRegistry;

/**
 * Combines state kept across save and restore with the current state of each handle holder.
 */
public final class SavedStateHandlesProvider implements j1.d_2 {
    public final SavedStateRegistry savedStateRegistry;
    public Bundle restoredState;
    public final u6.g_2 d;
    public boolean b;

    public SavedStateHandlesProvider(SavedStateRegistry savedStateRegistry, y0_2 viewModelStoreProvider) {
        Intrinsics.e(savedStateRegistry, "savedStateRegistry");
        this.savedStateRegistry = savedStateRegistry;
        o0_2 initializer = new o0_2(0, viewModelStoreProvider);
        this.d = new u6.g_2(initializer);
    }

    /**
     * Starts from any restored state still held, then adds each handle's own state under its key.
     * A handle's state overwrites a restored entry with the same key, and an empty handle state is
     * skipped.
     */
    @Override
    public final Bundle a() {
        Bundle bundle = new Bundle();
        Bundle bundle2 = this.restoredState;
        if (bundle2 != null) {
            bundle.putAll(bundle2);
        }
        for (Map.Entry entry : (Set<Map.Entry>) ((q0_2) this.d.a()).b.entrySet()) {
            String key = (String) entry.getKey();
            Bundle bundleSaveState = ((k0_2) entry.getValue()).e.a();
            if (!Intrinsics.a(bundleSaveState, Bundle.EMPTY)) {
                bundle.putBundle(key, bundleSaveState);
            }
        }
        // Clearing b lets the next performRestore read the registry again.
        this.b = false;
        return bundle;
    }

    public final void performRestore() {
        if (!this.b) {
            // Consuming removes the entry from the registry, so it is read once per restore.
            // Registry values overwrite earlier restored values with the same key.
            Bundle consumeRestoredStateForKey = this.savedStateRegistry.consumeRestoredStateForKey("androidx.lifecycle.internal.SavedStateHandlesProvider");
            Bundle bundle = new Bundle();
            Bundle bundle2 = this.restoredState;
            if (bundle2 != null) {
                bundle.putAll(bundle2);
            }
            if (consumeRestoredStateForKey != null) {
                bundle.putAll(consumeRestoredStateForKey);
            }
            this.restoredState = bundle;
            this.b = true;
            // Forces the lazily created holder of the handles.
            this.d.a();
        }
    }
}
