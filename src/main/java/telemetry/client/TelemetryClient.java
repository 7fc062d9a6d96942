package telemetry.client;

import android.content.Context;

import h6.e_2;

import k3.f_2;

public final class TelemetryClient extends f_2 {

    public static final b2.e_2 API;

    static {
        e_2 clientKey = new e_2(8);
        b4.b_2 clientBuilder = new b4.b_2(2);
        // Created once, when the class loads, and shared by every user of this field. The name
        // string labels this API.
        API = new b2.e_2("ClientTelemetry.API", clientBuilder, clientKey);
    }

    public TelemetryClient(Context context, b2.e_2 api, k3.b_2 options, k3.e_2 settings) {
        super(context, api, options, settings);
    }
}
