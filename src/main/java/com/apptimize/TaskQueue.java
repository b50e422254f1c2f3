/*
 * Serialises tasks onto an executor. execute() queues a task, and schedule() posts one drain
 * runnable only when none is posted, the queue is non-empty and the queue is active. drain() takes
 * tasks one at a time under the lock, runs each outside it, and clears draining once it finds
 * nothing or sees the queue deactivated.
 */
package com.apptimize;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;

/**
 * Runs its tasks one at a time, in order, on the given executor. While deactivated the tasks
 * wait in the queue; activate() runs them again.
 */
class TaskQueue implements Executor {
    static final String TAG = TaskQueue.class.getSimpleName();
    private final Executor executor;
    private final Queue<Runnable> tasks = new LinkedList<>();
    /**
     * True while a drain runnable is posted or running, which keeps at most one on the executor.
     */
    private boolean draining = false;
    private boolean active = true;

    TaskQueue(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable task) {
        synchronized (this) {
            tasks.add(task);
        }
        // Scheduling happens after the lock is released, so executor.execute is never called while
        // holding it.
        schedule();
    }

    public void activate() {
        synchronized (this) {
            active = true;
        }
        schedule();
    }

    public synchronized void deactivate() {
        // Takes effect between tasks: the running task finishes, and the rest stay queued until
        // activate().
        active = false;
    }

    private void schedule() {
        synchronized (this) {
            if (draining || !active || tasks.isEmpty()) {
                return;
            }
            draining = true;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                drain();
            }
        });
    }

    private void drain() {
        while (true) {
            Runnable task;
            synchronized (this) {
                // When inactive, null ends the drain even though tasks remain.
                task = active ? tasks.poll() : null;
                if (task == null) {
                    draining = false;
                    return;
                }
            }
            SafeRunner.runSafely(TAG, task);
        }
    }
}
