/*
 * Runs a command on a scheduled executor with a fixed delay. All state changes happen under this
 * object's monitor. pause starts scheduling from the idle state, resume makes the next run start
 * at once, and setPeriod reschedules an active task with the new delay. Every reschedule cancels
 * the pending future first, so at most one schedule is live. After cancel, every public method
 * returns early.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RepeatingTask {
    private final Runnable runnable;
    private final ScheduledExecutorService executor;
    private ScheduledFuture<?> future;
    private long period;
    private boolean cancelled;
    private boolean resetPending;
    /**
     * Starts true. Only pause clears it, and nothing sets it back.
     */
    private boolean idle = true;
    long lastRunTime;

    RepeatingTask(ScheduledExecutorService executor, Runnable command, Long lastRunTime) {
        this.runnable = new RepeatingRunnable(this, command);
        this.executor = executor;

        // Without a stored time, lastRunTime stays 0, so the first computed delay clamps to 0.
        if (lastRunTime != null) {
            this.lastRunTime = lastRunTime;
        }
    }

    public synchronized void cancel() {
        if (cancelled) return;
        cancelScheduled();
        cancelled = true;
    }

    public synchronized void pause() {
        if (cancelled || !idle) return;
        cancelScheduled();
        schedule();
        idle = false;
    }

    public synchronized void resume() {
        if (cancelled) return;
        // Set even while idle, so the first schedule after pause also starts without delay.
        resetPending = true;
        if (idle) return;
        cancelScheduled();
        schedule();
    }

    public synchronized void setPeriod(long period) {
        if (cancelled) return;
        // The period must be positive before scheduling, because scheduleWithFixedDelay rejects a
        // delay of zero or less.
        this.period = period;
        if (idle) return;
        cancelScheduled();
        schedule();
    }

    private void cancelScheduled() {
        if (future != null) {
            // Passing false lets a run already in progress finish instead of interrupting it.
            future.cancel(false);
            future = null;
        }
    }

    private void schedule() {
        long initialDelay;
        if (resetPending) {
            initialDelay = 0;
            resetPending = false;
            if (!SafeRunner.enabled) {
                future = executor.scheduleWithFixedDelay(runnable, initialDelay, period, TimeUnit.MILLISECONDS);
                return;
            }
        }
        // The delay is what remains of the period since the last run, clamped to 0..period. With
        // period 60000 and a run 20000 ms ago, the delay is 40000. A run 90000 ms ago gives
        // -30000, which is raised to 0. A lastRunTime in the future exceeds the period and is cut
        // to it.
        initialDelay = period - (System.currentTimeMillis() - lastRunTime);
        if (initialDelay < 0) {
            initialDelay = 0;
        }
        if (initialDelay > period) {
            initialDelay = period;
        }
        future = executor.scheduleWithFixedDelay(runnable, initialDelay, period, TimeUnit.MILLISECONDS);
    }
}
