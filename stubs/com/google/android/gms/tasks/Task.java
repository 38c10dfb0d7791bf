// Stand-in for Play services Tasks (com.google.android.gms.tasks), which no registry serves:
// a task whose result or failure is set once, by a TaskCompletionSource or by the work it runs.
package com.google.android.gms.tasks;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Task<TResult> {
    private final CountDownLatch done = new CountDownLatch(1);
    private TResult result;
    private Exception exception;
    private boolean canceled;

    public boolean isComplete() {
        return done.getCount() == 0;
    }

    public boolean isSuccessful() {
        return isComplete() && exception == null && !canceled;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Before the task completes, and after it is canceled, this stub returns null here; Play
     * services throws IllegalStateException for an incomplete task and CancellationException for a
     * canceled one.
     */
    public TResult getResult() {
        if (exception != null) {
            throw new RuntimeExecutionException(exception);
        }
        return result;
    }

    public Exception getException() {
        return exception;
    }

    protected synchronized boolean trySetResult(TResult value) {
        if (isComplete()) return false;
        result = value;
        done.countDown();
        return true;
    }

    protected synchronized boolean trySetException(Exception e) {
        if (isComplete()) return false;
        exception = e;
        done.countDown();
        return true;
    }

    protected synchronized boolean trySetCanceled() {
        if (isComplete()) return false;
        canceled = true;
        done.countDown();
        return true;
    }

    void await() throws InterruptedException {
        done.await();
    }

    boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        return done.await(timeout, unit);
    }

    /** Thrown by getResult when the task failed. */
    public static final class RuntimeExecutionException extends RuntimeException {
        public RuntimeExecutionException(Throwable cause) {
            super(cause);
        }
    }
}
