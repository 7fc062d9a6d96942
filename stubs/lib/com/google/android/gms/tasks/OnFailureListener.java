// Stand-in for com.google.android.gms:play-services-tasks, not the library: called with the
// exception of a Task that failed.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
