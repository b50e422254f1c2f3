package com.apptimize;

/** Told by the ResultsManager when new results were computed; hands them to the ExperimentManager. */
class ResultsListener {
    final ExperimentManager manager;

    ResultsListener(ExperimentManager manager) {
        this.manager = manager;
    }

    /** preview: the results come from a live preview rather than the stored configuration. */
    void onResults(boolean preview, SyncState state) {
        manager.processExperimentsUpdate(preview, state);
        for (Apptimize.OnExperimentsProcessedListener listener : manager.processedListeners) {
            listener.onExperimentsProcessed();
        }
    }
}
