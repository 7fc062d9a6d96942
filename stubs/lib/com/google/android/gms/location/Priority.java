// Stand-in for com.google.android.gms:play-services-location, not the library: how hard a location
// request tries (and so which LocationManager providers answer it; see
// FusedLocationProviderClient).
package com.google.android.gms.location;

public @interface Priority {
    int PRIORITY_HIGH_ACCURACY = 100;
}
