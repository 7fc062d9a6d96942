// Stand-in for androidx.work:work-runtime, not the library: the network a work waits for.
// WorkManager (this package) checks it through ConnectivityManager before each run.
package androidx.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class Constraints {
    /** The network type asked for; null when none was set (the work needs no network). */
    private final NetworkType requiredNetworkType;

    private Constraints(NetworkType requiredNetworkType) {
        this.requiredNetworkType = requiredNetworkType;
    }

    @SuppressWarnings("deprecation")
    boolean areMet(Context context) {
        if (requiredNetworkType == null) return true;
        try {
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
            return active != null && active.isConnected(); // CONNECTED, the only type here
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static final class Builder {
        private NetworkType requiredNetworkType;

        public Builder setRequiredNetworkType(NetworkType networkType) {
            this.requiredNetworkType = networkType;
            return this;
        }

        public Constraints build() {
            return new Constraints(requiredNetworkType);
        }
    }
}
