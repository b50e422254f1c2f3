package com.apptimize;

/** After attributes were set and targeting refreshed: tells the observers, then the app's processed listeners. */
class AttributesSetCallback implements Runnable {
    final ExperimentManager manager;

    AttributesSetCallback(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        new ListenerNotifier(new ListenerHost(manager)).run();
        for (Apptimize.OnExperimentsProcessedListener listener : manager.processedListeners) {
            listener.onExperimentsProcessed();
        }
    }
}
