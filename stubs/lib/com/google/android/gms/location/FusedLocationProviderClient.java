// Stand-in for com.google.android.gms:play-services-location, not the library: the fused location
// client, answered from android.location.LocationManager so that Robolectric's
// ShadowLocationManager drives it (simulateLocation, setLastKnownLocation, setProviderEnabled).
// Providers by priority: HIGH_ACCURACY gps, fused, network; BALANCED fused, network, gps; LOW_POWER
// network, fused; PASSIVE passive. Only providers the LocationManager has and has enabled are used.
// Without ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION, getLastLocation, getCurrentLocation and
// requestLocationUpdates throw SecurityException at once, as LocationManager does on a device.
// Task listeners without an Executor run on the main thread.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;

public interface FusedLocationProviderClient {
    /** The newest last-known location of the providers gps, network, fused (null if none). */
    Task<Location> getLastLocation();

    /**
     * One fresh location from the providers of priority (LocationManager.getCurrentLocation on
     * each, the first non-null answer wins); null when none is enabled or none answers in time.
     * A canceled token cancels the task.
     */
    Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken);

    /**
     * Updates from the providers of request's priority, delivered on looper (null: the calling
     * thread's Looper, else the main one) until removeLocationUpdates, maxUpdates or
     * durationMillis.
     */
    Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback,
                                      Looper looper);

    Task<Void> removeLocationUpdates(LocationCallback callback);
}
