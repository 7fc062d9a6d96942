// Stand-in for com.google.android.gms:play-services-tasks, not the library: the Task that
// TaskCompletionSource completes.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

final class TaskImpl<TResult> extends Task<TResult> {
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private boolean canceled;
    private TResult result;
    private Exception exception;

    private static Executor mainThread() {
        Handler main = new Handler(Looper.getMainLooper());
        return main::post;
    }

    @Override
    public synchronized boolean isComplete() {
        return complete;
    }

    @Override
    public synchronized boolean isSuccessful() {
        return complete && !canceled && exception == null;
    }

    @Override
    public synchronized boolean isCanceled() {
        return canceled;
    }

    @Override
    public synchronized TResult getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        if (canceled) throw new CancellationException("Task is already canceled.");
        if (exception != null) throw new RuntimeExecutionException(exception);
        return result;
    }

    @Override
    public synchronized Exception getException() {
        return exception;
    }

    boolean trySetResult(TResult value) {
        return complete(value, null, false);
    }

    boolean trySetException(Exception e) {
        return complete(null, e, false);
    }

    void trySetCanceled() {
        complete(null, null, true);
    }

    private boolean complete(TResult value, Exception e, boolean cancel) {
        List<Runnable> toRun;
        synchronized (this) {
            if (complete) return false;
            complete = true;
            result = value;
            exception = e;
            canceled = cancel;
            toRun = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable r : toRun) r.run();
        return true;
    }

    /** Runs deliver on executor once the task is complete (at once if it already is). */
    private Task<TResult> whenComplete(Executor executor, Runnable deliver) {
        Runnable dispatch = () -> executor.execute(deliver);
        boolean now;
        synchronized (this) {
            now = complete;
            if (!now) pending.add(dispatch);
        }
        if (now) dispatch.run();
        return this;
    }

    @Override
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(mainThread(), listener);
    }

    @Override
    public Task<TResult> addOnSuccessListener(Executor executor,
                                              OnSuccessListener<? super TResult> listener) {
        return whenComplete(executor, () -> {
            if (isSuccessful()) listener.onSuccess(getResult());
        });
    }

    @Override
    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return addOnFailureListener(mainThread(), listener);
    }

    @Override
    public Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
        return whenComplete(executor, () -> {
            Exception e = getException();
            if (e != null) listener.onFailure(e);
        });
    }

    @Override
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(mainThread(), listener);
    }

    @Override
    public Task<TResult> addOnCompleteListener(Executor executor,
                                               OnCompleteListener<TResult> listener) {
        return whenComplete(executor, () -> listener.onComplete(this));
    }

    @Override
    public Task<TResult> addOnCanceledListener(OnCanceledListener listener) {
        return addOnCanceledListener(mainThread(), listener);
    }

    @Override
    public Task<TResult> addOnCanceledListener(Executor executor, OnCanceledListener listener) {
        return whenComplete(executor, () -> {
            if (isCanceled()) listener.onCanceled();
        });
    }
}
