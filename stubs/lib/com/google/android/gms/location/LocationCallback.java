// Stand-in for com.google.android.gms:play-services-location, not the library: receives the updates
// of FusedLocationProviderClient.requestLocationUpdates on the request's Looper.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
