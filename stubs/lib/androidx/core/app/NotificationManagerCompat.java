// Stand-in for androidx.core:core (NotificationManagerCompat), not the library: the platform
// NotificationManager behind the calls the app makes, written from its callers.
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class NotificationManagerCompat {
    private final NotificationManager manager;

    private NotificationManagerCompat(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @NonNull
    public static NotificationManagerCompat from(@NonNull Context context) {
        return new NotificationManagerCompat(context);
    }

    public void notify(int id, @NonNull Notification notification) {
        manager.notify(null, id, notification);
    }

    public void notify(@Nullable String tag, int id, @NonNull Notification notification) {
        manager.notify(tag, id, notification);
    }

    public void cancel(int id) {
        manager.cancel(null, id);
    }

    public void cancel(@Nullable String tag, int id) {
        manager.cancel(tag, id);
    }

    public boolean areNotificationsEnabled() {
        return manager.areNotificationsEnabled();
    }
}
