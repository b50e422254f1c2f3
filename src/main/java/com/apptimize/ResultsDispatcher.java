package com.apptimize;

class ResultsDispatcher implements Runnable {
    final ExperimentManager2 manager;
    final SyncState newResults;

    ResultsDispatcher(ExperimentManager2 experimentManager, SyncState syncState) {
        manager = experimentManager;
        newResults = syncState;
    }

    @Override
    public void run() {
        DebugFlags3.run(ExperimentManager2.logTag, new ResultsCallback(this));
    }
}
