package com.apptimize;

/** After targeting was evaluated: applies the result to the ExperimentManager, then runs what comes next. */
class RefreshCallback implements Runnable {
    final ExperimentManager manager;
    final boolean attributesChanged;
    final SyncState state;
    final Runnable andThen;

    RefreshCallback(ExperimentManager manager, boolean attributesChanged, SyncState state, Runnable andThen) {
        this.manager = manager;
        this.attributesChanged = attributesChanged;
        this.state = state;
        this.andThen = andThen;
    }

    @Override
    public void run() {
        manager.applyState(attributesChanged, state);
        andThen.run();
    }
}
