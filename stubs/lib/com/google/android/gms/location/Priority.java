// Stand-in for com.google.android.gms:play-services-location, not the library: how hard a location
// request tries (and so which LocationManager providers answer it; see
// FusedLocationProviderClient).
package com.google.android.gms.location;

public @interface Priority {
    int PRIORITY_HIGH_ACCURACY = 100;
    int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    int PRIORITY_LOW_POWER = 104;
    int PRIORITY_PASSIVE = 105;
}
