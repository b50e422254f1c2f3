/*
 * Defers a run notification: when executed, it tells the stored ExperimentManager that the stored
 * experiment ran and whether this was its first run.
 */
package com.apptimize;

class AbTestRunnable implements Runnable {
    final ExperimentManager manager;
    final ExperimentInfo experiment;
    final boolean firstRun;

    AbTestRunnable(ExperimentManager experimentManager, ExperimentInfo experimentInfo, boolean firstRun) {
        manager = experimentManager;
        experiment = experimentInfo;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        this.manager.notifyRunListener(this.experiment, this.firstRun);
    }

}
