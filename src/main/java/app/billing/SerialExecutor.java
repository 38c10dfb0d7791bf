package app.billing;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs submitted {@link Runnable}s one at a time on top of wrapped
 * executor ({@link Executor}).
 *
 * <p>Keeps a queue of {@code Runnable}. Once a {@code Runnable} has been
 * submitted via this executor, it is wrapped with {@link TaskRunnable}
 * which schedules the next runnable when it has finished.
 */
public final class SerialExecutor implements Executor {
    public final ArrayDeque tasks;
    public final Executor delegate;
    public final Object lock;
    /**
     * Non-null while a task is queued on the delegate or running there. It goes back to null only
     * when runNext finds the queue empty.
     */
    public volatile Runnable active;

    public SerialExecutor(Executor delegate) {
        this.delegate = delegate;
        this.tasks = new ArrayDeque<>();
        this.lock = new Object();
    }

    public final void runNext() {
        synchronized (this.lock) {
            // poll() returns null on an empty queue, which marks the executor idle so the next
            // execute call starts a new run.
            this.active = (Runnable) this.tasks.poll();
            if (this.active != null) {
                this.delegate.execute(this.active);
            }
        }
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable command) {
        synchronized (this.lock) {
            // Each task is wrapped so it calls runNext when it finishes. A new chain is started
            // only when nothing is active.
            this.tasks.add(new TaskRunnable(0, this, command));
            if (this.active == null) {
                runNext();
            }
        }
    }
}
