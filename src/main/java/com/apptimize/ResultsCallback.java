/*
 * Sends the dispatcher's newResults to every listener of its manager, reading the manager's dirty
 * flag afresh for each listener.
 */
package com.apptimize;

/** Hands new results to the ResultsManager's listeners. */
final class ResultsCallback implements Runnable {
    final ResultsDispatcher dispatcher;

    ResultsCallback(ResultsDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        ResultsManager manager = dispatcher.manager;
        for (ResultsListener listener : manager.listeners) {
            listener.onResults(manager.isDirty(), dispatcher.newResults);
        }
    }
}
