// Stand-in for androidx.core:core (NotificationCompat.Builder/BigTextStyle), not the library: a
// platform Notification.Builder on the given channel, written from its callers (minSdk 26).
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

public class NotificationCompat {
    public static final int PRIORITY_DEFAULT = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_MAX = 2;
    public static final String CATEGORY_ALARM = Notification.CATEGORY_ALARM;

    public static class Builder {
        private final Notification.Builder platform;

        public Builder(@NonNull Context context, @NonNull String channelId) {
            platform = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) {
            platform.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            platform.setContentText(text);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            platform.setSmallIcon(icon);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            platform.setContentIntent(intent);
            return this;
        }

        public Builder setFullScreenIntent(PendingIntent intent, boolean highPriority) {
            platform.setFullScreenIntent(intent, highPriority);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            platform.setOngoing(ongoing);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            platform.setAutoCancel(autoCancel);
            return this;
        }

        /** From API 31 the platform flag; before it no sound or vibration. */
        public Builder setSilent(boolean silent) {
            if (Build.VERSION.SDK_INT >= 31) {
                platform.setSilent(silent);
            } else if (silent) {
                platform.setSound(null);
                platform.setVibrate(null);
            }
            return this;
        }

        public Builder setPriority(int priority) {
            platform.setPriority(priority);
            return this;
        }

        public Builder setCategory(String category) {
            platform.setCategory(category);
            return this;
        }

        public Builder setVibrate(long[] pattern) {
            platform.setVibrate(pattern);
            return this;
        }

        public Builder setColor(int argb) {
            platform.setColor(argb);
            return this;
        }

        public Builder setStyle(Style style) {
            // A null style is not accepted here; the library's setStyle takes null to clear the
            // style.
            platform.setStyle(style.platform);
            return this;
        }

        @NonNull
        public Notification build() {
            return platform.build();
        }
    }

    public abstract static class Style {
        final Notification.Style platform;

        Style(Notification.Style platform) {
            this.platform = platform;
        }
    }

    public static class BigTextStyle extends Style {
        public BigTextStyle() {
            super(new Notification.BigTextStyle());
        }

        public BigTextStyle bigText(CharSequence text) {
            ((Notification.BigTextStyle) platform).bigText(text);
            return this;
        }
    }
}
