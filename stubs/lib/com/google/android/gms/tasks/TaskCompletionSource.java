// Stand-in for com.google.android.gms:play-services-tasks, not the library: the producer side of a
// Task: the operation completes it once with a result.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's TaskCompletionSource, this stub has no setResult, setException or
 * trySetException, so trySetResult is the only way to complete a task.
 */
public class TaskCompletionSource<TResult> {
    private final Impl<TResult> task = new Impl<>();

    public Task<TResult> getTask() {
        return task;
    }

    /** Completes the task with result; false (and nothing changes) if it is already complete. */
    public boolean trySetResult(TResult result) {
        List<Runnable> toRun;
        synchronized (task) {
            if (task.complete) return false;
            task.complete = true;
            task.result = result;
            toRun = new ArrayList<>(task.pending);
            task.pending.clear();
        }
        for (Runnable r : toRun) r.run();
        return true;
    }

    private static final class Impl<TResult> extends Task<TResult> {
        final List<Runnable> pending = new ArrayList<>();
        boolean complete;
        TResult result;

        @Override
        public synchronized TResult getResult() {
            if (!complete) throw new IllegalStateException("Task is not yet complete");
            return result;
        }

        @Override
        public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
            Handler main = new Handler(Looper.getMainLooper());
            Runnable dispatch = () -> main.post(() -> listener.onComplete(this));
            boolean now;
            synchronized (this) {
                now = complete;
                if (!now) pending.add(dispatch);
            }
            if (now) dispatch.run();
            return this;
        }
    }
}
