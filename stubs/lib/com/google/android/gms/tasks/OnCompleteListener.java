// Stand-in for com.google.android.gms:play-services-tasks, not the library: called with a Task once
// it has completed.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
