package com.apptimize;

import java.util.concurrent.ExecutorService;

/** Runs posted work one task at a time, in order, on the given single-thread executor. */
class SerialExecutor {
    private final ExecutorService executor;

    SerialExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    void post(Runnable task) {
        executor.execute(task);
    }
}
