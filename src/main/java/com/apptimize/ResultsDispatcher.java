package com.apptimize;

class ResultsDispatcher implements Runnable {
    final ResultsManager manager;
    final SyncState newResults;

    ResultsDispatcher(ResultsManager experimentManager, SyncState syncState) {
        manager = experimentManager;
        newResults = syncState;
    }

    @Override
    public void run() {
        DebugFlags3.runSafely(ResultsManager.logTag, new ResultsCallback(this));
    }
}
