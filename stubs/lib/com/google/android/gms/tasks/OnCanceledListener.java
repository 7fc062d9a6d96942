// Stand-in for com.google.android.gms:play-services-tasks, not the library: called when a Task is
// canceled.
package com.google.android.gms.tasks;

public interface OnCanceledListener {
    void onCanceled();
}
