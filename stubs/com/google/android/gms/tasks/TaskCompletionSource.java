// Stand-in for Google Play services' com.google.android.gms.tasks.TaskCompletionSource (not served on
// Maven Central): completes its task once, with a result or an exception.
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {
    private final Task<TResult> task = new Task<>();

    public Task<TResult> getTask() {
        return this.task;
    }

    public void setResult(TResult result) {
        if (!this.task.complete(result, null)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public void setException(Exception e) {
        if (e == null) {
            throw new NullPointerException("Exception must not be null");
        }
        if (!this.task.complete(null, e)) {
            throw new IllegalStateException("Task is already complete");
        }
    }
}
