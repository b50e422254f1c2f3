package com.apptimize;

/** After new results: stores the forced variants with the configuration now kept. */
class SyncTask implements Runnable {
    final ExperimentManager manager;

    SyncTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.persistParticipants();
    }
}
