package telemetry.client;

import android.os.IBinder;

/**
 * Binder proxy for the telemetry service, created under the descriptor and code the caller passes.
 */
public final class TelemetryServiceProxy extends u3.a_2 {
    public TelemetryServiceProxy(IBinder iBinder, String descriptor, int code) {
        super(iBinder, descriptor, code);
    }
}
