// Stand-in for androidx.activity:activity (ActivityResultCallback), not the library: written from
// its callers.
package androidx.activity.result;

/** Receives the parsed result of a launched contract. */
public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
