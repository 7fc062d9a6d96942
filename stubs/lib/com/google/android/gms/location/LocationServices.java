// Stand-in for com.google.android.gms:play-services-location, not the library: the entry point to
// the fused location client, which here answers from Android's LocationManager (see
// FusedLocationProviderClient).
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new LocationManagerClient(context);
    }
}
