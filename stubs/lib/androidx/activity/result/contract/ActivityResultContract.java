// Stand-in for androidx.activity:activity (ActivityResultContract), not the library: written from
// its callers.
package androidx.activity.result.contract;

import android.content.Context;
import android.content.Intent;

/** Turns an input into an Intent and the returned code and Intent into an output. */
public abstract class ActivityResultContract<I, O> {
    public abstract Intent createIntent(Context context, I input);

    public abstract O parseResult(int resultCode, Intent intent);

    /** A result known without launching anything (e.g. permissions already granted), or null. */
    public abstract SynchronousResult<O> getSynchronousResult(Context context, I input);

    public static final class SynchronousResult<T> {
        private final T value;

        public SynchronousResult(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }
    }
}
