package com.apptimize;

/** Runs the refresh callback once the executors have seen the (non-metadata) state. */
final class RunCallbackTask implements Runnable {
    final ResultsManager manager;
    final Runnable callback;

    RunCallbackTask(ResultsManager manager, Runnable callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.run();
    }
}
