package com.apptimize;

/** After attributes were removed and targeting refreshed: tells the observers, then the app's processed listeners. */
class AttributesRemovedCallback implements Runnable {
    final ExperimentManager manager;

    AttributesRemovedCallback(ExperimentManager manager) {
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
