/*
 * Delivers a new SyncState to the results manager: run wraps this dispatcher in a ResultsCallback
 * and hands it to SafeRunner.runSafely with the manager's log tag.
 */
package com.apptimize;

class ResultsDispatcher implements Runnable {
    final ResultsManager manager;
    final SyncState newResults;

    ResultsDispatcher(ResultsManager resultsManager, SyncState syncState) {
        manager = resultsManager;
        newResults = syncState;
    }

    @Override
    public void run() {
        SafeRunner.runSafely(ResultsManager.logTag, new ResultsCallback(this));
    }
}
