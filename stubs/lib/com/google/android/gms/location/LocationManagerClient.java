// Stand-in for com.google.android.gms:play-services-location, not the library: the
// FusedLocationProviderClient of LocationServices, over android.location.LocationManager.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

final class LocationManagerClient implements FusedLocationProviderClient {
    /** Active requestLocationUpdates by callback, so that any client instance can remove them. */
    private static final Map<LocationCallback, Registration> REGISTRATIONS =
            new IdentityHashMap<>();

    private final Context context;

    LocationManagerClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    private void checkPermission() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or"
                    + " ACCESS_FINE_LOCATION permission to perform any location operations.");
        }
    }

    private LocationManager manager() {
        return context.getSystemService(LocationManager.class);
    }

    private static String[] providersFor(int priority) {
        switch (priority) {
            case Priority.PRIORITY_HIGH_ACCURACY:
                return new String[] {LocationManager.GPS_PROVIDER, LocationManager.FUSED_PROVIDER,
                        LocationManager.NETWORK_PROVIDER};
            case Priority.PRIORITY_LOW_POWER:
                return new String[] {LocationManager.NETWORK_PROVIDER,
                        LocationManager.FUSED_PROVIDER};
            case Priority.PRIORITY_PASSIVE:
                return new String[] {LocationManager.PASSIVE_PROVIDER};
            default:
                return new String[] {LocationManager.FUSED_PROVIDER,
                        LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
        }
    }

    private static List<String> enabled(LocationManager lm, String[] wanted) {
        List<String> out = new ArrayList<>();
        if (lm == null) return out;
        List<String> all = lm.getAllProviders();
        for (String p : wanted) {
            if (all.contains(p) && lm.isProviderEnabled(p)) out.add(p);
        }
        return out;
    }

    private static <T> Task<T> done(T value) {
        TaskCompletionSource<T> tcs = new TaskCompletionSource<>();
        tcs.setResult(value);
        return tcs.getTask();
    }

    @Override
    public Task<Location> getLastLocation() {
        checkPermission();
        LocationManager lm = manager();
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
        return done(best);
    }

    private static boolean newer(Location a, Location b) {
        if (a.getElapsedRealtimeNanos() != 0 && b.getElapsedRealtimeNanos() != 0) {
            return a.getElapsedRealtimeNanos() > b.getElapsedRealtimeNanos();
        }
        return a.getTime() > b.getTime();
    }

    @Override
    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        checkPermission();
        final TaskCompletionSource<Location> tcs = cancellationToken == null
                ? new TaskCompletionSource<>() : new TaskCompletionSource<>(cancellationToken);
        if (tcs.getTask().isComplete()) return tcs.getTask();
        LocationManager lm = manager();
        final List<String> providers = enabled(lm, providersFor(priority));
        if (providers.isEmpty()) {
            tcs.trySetResult(null);
            return tcs.getTask();
        }
        final List<CancellationSignal> signals = new ArrayList<>();
        for (int i = 0; i < providers.size(); i++) signals.add(new CancellationSignal());
        final int[] answered = {0};
        Executor main = context.getMainExecutor();
        if (cancellationToken != null) {
            cancellationToken.onCanceledRequested(() -> {
                for (CancellationSignal s : signals) s.cancel();
            });
        }
        for (int i = 0; i < providers.size(); i++) {
            final CancellationSignal mine = signals.get(i);
            lm.getCurrentLocation(providers.get(i), mine, main, location -> {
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

    @Override
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback,
                                             Looper looper) {
        checkPermission();
        if (looper == null) looper = Looper.myLooper();
        if (looper == null) looper = Looper.getMainLooper();
        removeLocationUpdates(callback);
        LocationManager lm = manager();
        Registration reg = new Registration(lm, request, callback, new Handler(looper));
        List<String> providers = enabled(lm, providersFor(request.getPriority()));
        synchronized (REGISTRATIONS) {
            REGISTRATIONS.put(callback, reg);
        }
        if (providers.isEmpty()) {
            reg.handler.post(() ->
                    callback.onLocationAvailability(new LocationAvailability(false)));
        }
        for (String p : providers) {
            LocationListener listener = reg::deliver;
            reg.listeners.add(listener);
            lm.requestLocationUpdates(p, request.getIntervalMillis(),
                    request.getMinUpdateDistanceMeters(), listener, looper);
        }
        if (request.getDurationMillis() != Long.MAX_VALUE) {
            reg.handler.postDelayed(reg::remove, request.getDurationMillis());
        }
        return done(null);
    }

    @Override
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        Registration reg;
        synchronized (REGISTRATIONS) {
            reg = REGISTRATIONS.get(callback);
        }
        if (reg != null) reg.remove();
        return done(null);
    }

    private static final class Registration {
        final LocationManager lm;
        final LocationRequest request;
        final LocationCallback callback;
        final Handler handler;
        final List<LocationListener> listeners = new ArrayList<>();
        int delivered;
        boolean removed;

        Registration(LocationManager lm, LocationRequest request, LocationCallback callback,
                     Handler handler) {
            this.lm = lm;
            this.request = request;
            this.callback = callback;
            this.handler = handler;
        }

        void deliver(Location location) {
            synchronized (this) {
                if (removed) return;
                delivered++;
            }
            callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            if (delivered >= request.getMaxUpdates()) remove();
        }

        void remove() {
            synchronized (this) {
                if (removed) return;
                removed = true;
            }
            synchronized (REGISTRATIONS) {
                if (REGISTRATIONS.get(callback) == this) REGISTRATIONS.remove(callback);
            }
            for (LocationListener l : listeners) lm.removeUpdates(l);
            handler.removeCallbacksAndMessages(null);
        }
    }
}
