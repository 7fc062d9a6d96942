// Stand-in for com.google.android.gms:play-services-tasks, not the library: what Task.getResult()
// throws when the task failed; the cause is the task's exception.
package com.google.android.gms.tasks;

public final class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
