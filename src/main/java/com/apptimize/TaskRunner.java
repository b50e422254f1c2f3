package com.apptimize;

/** Runs work for a context, now or later. */
public interface TaskRunner {
    void execute(ExecutorContext context, Runnable command);

    void executeDelayed(ExecutorContext context, Runnable command);
}
