package telemetry.client;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import j3.c_2;

import l3.m_2;

import m3.l_2;

import n5.o_2;

import u3.d_2;

/**
 * Client for the telemetry service in Google Play services. It binds through the action returned
 * by q() and wraps the binder using the descriptor from p().
 */
public final class TelemetryServiceClient extends com.google.android.gms.common.internal.a_2 {

    public final l_2 options;

    public TelemetryServiceClient(Context context, Looper looper, o_2 settings, l_2 options, m_2 callbacks, m_2 failureListener) {
        super(context, looper, 270, settings, callbacks, failureListener);
        this.options = options;
    }

    @Override // com.google.android.gms.common.internal.a_2
    public final int e() {
        return 203400000;
    }

    @Override // com.google.android.gms.common.internal.a_2
    public final IInterface l(IBinder iBinder) {
        // With no binder there is no interface, so null is returned instead of a proxy.
        if (iBinder == null) {
            return null;
        }
        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        // An object in the same process is reused only if it is already a TelemetryServiceProxy;
        // otherwise a proxy wraps the binder. This descriptor literal must stay identical to the
        // one in p().
        return localInterface instanceof TelemetryServiceProxy ? (TelemetryServiceProxy) localInterface : new TelemetryServiceProxy(iBinder, "com.google.android.gms.common.internal.service.IClientTelemetryService", 0);
    }

    @Override // com.google.android.gms.common.internal.a_2
    public final c_2[] m() {
        return d_2.b;
    }

    @Override // com.google.android.gms.common.internal.a_2
    public final Bundle n() {
        // getClass throws if options is null. Nothing from options is sent, and the bundle is
        // always empty.
        this.options.getClass();
        return new Bundle();
    }

    @Override // com.google.android.gms.common.internal.a_2
    public final String p() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override // com.google.android.gms.common.internal.a_2
    public final String q() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override // com.google.android.gms.common.internal.a_2
    public final boolean r() {
        return true;
    }
}
