// Stand-in for com.google.android.gms:play-services-tasks, not the library: only the parameter type
// of FusedLocationProviderClient.getCurrentLocation, to which the app passes null. No token can be
// made, so none is ever canceled.
package com.google.android.gms.tasks;

public abstract class CancellationToken {
    private CancellationToken() {
    }
}
