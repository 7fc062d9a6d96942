// Stand-in for com.google.android.gms:play-services-tasks, not the library: the result of an
// operation that finishes later. The stand-in's tasks only ever succeed (see TaskCompletionSource
// for the implementation).
package com.google.android.gms.tasks;

/**
 * Has none of the library's isComplete, isSuccessful or getException methods.
 */
public abstract class Task<TResult> {
    Task() {
    }

    /** The result of the task; IllegalStateException while it is not complete. */
    public abstract TResult getResult();

    /** listener runs on the main thread (posted to the main Looper) once the task is complete. */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
