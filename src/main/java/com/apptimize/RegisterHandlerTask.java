package com.apptimize;

/**
 * Run on the main thread when another process has published new results (their snapshot arrived through
 * restoreSnapshot): tells the listeners, with no results state of this process (null).
 */
final class RegisterHandlerTask implements Runnable {
    final ResultsManager manager;

    RegisterHandlerTask(ResultsManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        for (ResultsListener listener : manager.listeners) {
            listener.onResults(manager.isDirty(), null);
        }
    }
}
