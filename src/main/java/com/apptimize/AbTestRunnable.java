package com.apptimize;

class AbTestRunnable implements Runnable {
    final ExperimentManager manager;
    final ExperimentInfo abVariant;
    final boolean firstRun;

    AbTestRunnable(ExperimentManager experimentManager, ExperimentInfo experimentInfo, boolean firstRun) {
        manager = experimentManager;
        abVariant = experimentInfo;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        this.manager.notifyRunListener(this.abVariant, this.firstRun);
    }

}
