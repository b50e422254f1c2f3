package com.apptimize;

/** After a refresh of targeting: tells the app's processed listeners. */
class DefaultRefreshCallback implements Runnable {
    final ExperimentManager manager;

    DefaultRefreshCallback(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        for (Apptimize.OnExperimentsProcessedListener listener : manager.processedListeners) {
            listener.onExperimentsProcessed();
        }
    }
}
