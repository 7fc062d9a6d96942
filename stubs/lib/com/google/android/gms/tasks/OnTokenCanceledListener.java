// Stand-in for com.google.android.gms:play-services-tasks, not the library: called when a
// CancellationToken is canceled.
package com.google.android.gms.tasks;

public interface OnTokenCanceledListener {
    void onCanceled();
}
