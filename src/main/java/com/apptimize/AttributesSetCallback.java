package com.apptimize;

/** After attributes were set and targeting refreshed: tells the observers, then the app's processed listeners. */
class AttributesSetCallback implements Runnable {
    final ExperimentManager manager;

    AttributesSetCallback(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        for (Listener observer : manager.observers) {
            observer.handle();
        }
        for (Apptimize.OnExperimentsProcessedListener listener : manager.processedListeners) {
            listener.onExperimentsProcessed();
        }
    }
}
