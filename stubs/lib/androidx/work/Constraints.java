// Stand-in for androidx.work:work-runtime, not the library: the network a work waits for.
// WorkManager (this package) checks it through ConnectivityManager before each run.
package androidx.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class Constraints {
    public static final Constraints NONE = new Builder().build();

    private final NetworkType requiredNetworkType;

    Constraints(NetworkType requiredNetworkType) {
        this.requiredNetworkType = requiredNetworkType;
    }

    public NetworkType getRequiredNetworkType() {
        return requiredNetworkType;
    }

    @SuppressWarnings("deprecation")
    boolean areMet(Context context) {
        if (requiredNetworkType == NetworkType.NOT_REQUIRED) return true;
        ConnectivityManager cm;
        NetworkInfo active;
        try {
            cm = context.getSystemService(ConnectivityManager.class);
            active = cm == null ? null : cm.getActiveNetworkInfo();
        } catch (RuntimeException e) {
            return false;
        }
        if (active == null || !active.isConnected()) return false;
        switch (requiredNetworkType) {
            case UNMETERED:
            case TEMPORARILY_UNMETERED:
                return !cm.isActiveNetworkMetered();
            case METERED:
                return cm.isActiveNetworkMetered();
            case NOT_ROAMING:
                return !active.isRoaming();
            default:
                return true;
        }
    }

    @Override
    public String toString() {
        return "Constraints{requiredNetworkType=" + requiredNetworkType + '}';
    }

    public static final class Builder {
        private NetworkType requiredNetworkType = NetworkType.NOT_REQUIRED;

        public Builder setRequiredNetworkType(NetworkType networkType) {
            this.requiredNetworkType = networkType;
            return this;
        }

        public Constraints build() {
            return new Constraints(requiredNetworkType);
        }
    }
}
