// Stand-in for com.google.android.gms:play-services-location, not the library: the
// FusedLocationProviderClient of LocationServices, over android.location.LocationManager.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.CancellationSignal;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

final class LocationManagerClient implements FusedLocationProviderClient {
    /** The providers PRIORITY_HIGH_ACCURACY asks, in order. */
    private static final String[] HIGH_ACCURACY = {LocationManager.GPS_PROVIDER,
            LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Context context;

    LocationManagerClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    private LocationManager checkedManager() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or"
                    + " ACCESS_FINE_LOCATION permission to perform any location operations.");
        }
        return context.getSystemService(LocationManager.class);
    }

    @Override
    public Task<Location> getLastLocation() {
        LocationManager lm = checkedManager();
        Location best = null;
        if (lm != null) {
            List<String> all = lm.getAllProviders();
            for (String p : new String[] {LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER}) {
                if (!all.contains(p)) continue;
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || newer(l, best))) best = l;
            }
        }
        TaskCompletionSource<Location> tcs = new TaskCompletionSource<>();
        tcs.trySetResult(best);
        return tcs.getTask();
    }

    private static boolean newer(Location a, Location b) {
        if (a.getElapsedRealtimeNanos() != 0 && b.getElapsedRealtimeNanos() != 0) {
            return a.getElapsedRealtimeNanos() > b.getElapsedRealtimeNanos();
        }
        return a.getTime() > b.getTime();
    }

    @Override
    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        LocationManager lm = checkedManager();
        final TaskCompletionSource<Location> tcs = new TaskCompletionSource<>();
        final List<String> providers = new ArrayList<>();
        if (lm != null) {
            List<String> all = lm.getAllProviders();
            // priority goes unread: every call asks these providers whatever value is passed,
            // unlike the library, whose answer depends on the priority.
            for (String p : HIGH_ACCURACY) {
                if (all.contains(p) && lm.isProviderEnabled(p)) providers.add(p);
            }
        }
        if (providers.isEmpty()) {
            tcs.trySetResult(null);
            return tcs.getTask();
        }
        final List<CancellationSignal> signals = new ArrayList<>();
        for (int i = 0; i < providers.size(); i++) signals.add(new CancellationSignal());
        final int[] answered = {0};
        for (int i = 0; i < providers.size(); i++) {
            final CancellationSignal mine = signals.get(i);
            lm.getCurrentLocation(providers.get(i), mine, context.getMainExecutor(), location -> {
                answered[0]++;
                if (location != null) {
                    if (tcs.trySetResult(location)) {
                        for (CancellationSignal s : signals) if (s != mine) s.cancel();
                    }
                } else if (answered[0] == providers.size()) {
                    tcs.trySetResult(null);
                }
            });
        }
        return tcs.getTask();
    }
}
