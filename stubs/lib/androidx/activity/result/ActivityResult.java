// Stand-in for androidx.activity:activity (ActivityResult), not the library: written from its
// callers.
package androidx.activity.result;

import android.content.Intent;

/** Result code and data of an activity started for a result. */
public final class ActivityResult {
    private final int resultCode;
    private final Intent data;

    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ActivityResult{resultCode=" + resultCode + ", data=" + data + "}";
    }
}
