// Stand-in for com.google.android.gms:play-services-tasks, not the library: called with the result
// of a Task that succeeded.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
