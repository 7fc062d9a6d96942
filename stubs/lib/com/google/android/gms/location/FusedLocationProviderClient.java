// Stand-in for com.google.android.gms:play-services-location, not the library: the fused location
// client, answered from android.location.LocationManager so that Robolectric's
// ShadowLocationManager drives it (simulateLocation, setLastKnownLocation, setProviderEnabled).
// PRIORITY_HIGH_ACCURACY, the only priority here, asks the providers gps, fused and network; only
// providers the LocationManager has and has enabled are used. Without ACCESS_FINE_LOCATION or
// ACCESS_COARSE_LOCATION, getLastLocation and getCurrentLocation throw SecurityException at once,
// as LocationManager does on a device. Task listeners run on the main thread.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;

public interface FusedLocationProviderClient {
    /** The newest last-known location of the providers gps, network, fused (null if none). */
    Task<Location> getLastLocation();

    /**
     * One fresh location from the providers of priority (LocationManager.getCurrentLocation on
     * each, the first non-null answer wins); null when none is enabled or none answers in time.
     * The app passes a null cancellationToken, and none can be made here.
     */
    Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken);
}
