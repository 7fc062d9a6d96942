// Stand-in for com.google.android.gms:play-services-tasks, not the library: the result of an
// operation that finishes later. Listeners without an Executor run on the main thread (posted to
// the main Looper, also when the task is already complete); see TaskCompletionSource for the
// implementation.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public abstract class Task<TResult> {
    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract boolean isCanceled();

    /**
     * The result of a successful task. Throws IllegalStateException if the task is not complete,
     * java.util.concurrent.CancellationException if it was canceled and RuntimeExecutionException
     * (caused by getException()) if it failed.
     */
    public abstract TResult getResult();

    public abstract Exception getException();

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnSuccessListener(Executor executor,
                                                       OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);

    public abstract Task<TResult> addOnFailureListener(Executor executor,
                                                       OnFailureListener listener);

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    public abstract Task<TResult> addOnCompleteListener(Executor executor,
                                                        OnCompleteListener<TResult> listener);

    public abstract Task<TResult> addOnCanceledListener(OnCanceledListener listener);

    public abstract Task<TResult> addOnCanceledListener(Executor executor,
                                                        OnCanceledListener listener);
}
