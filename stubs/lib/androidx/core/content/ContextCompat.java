// Stand-in for androidx.core:core (ContextCompat), not the library: the helper the app calls,
// written from its callers, on the platform Context API (minSdk 26).
package androidx.core.content;

import android.content.Context;
import android.os.Process;

import androidx.annotation.NonNull;

public class ContextCompat {
    private ContextCompat() {
    }

    /** PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1) for this process. */
    public static int checkSelfPermission(@NonNull Context context, @NonNull String permission) {
        // Unlike the library, POST_NOTIFICATIONS below API 33 is not answered from
        // areNotificationsEnabled.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
