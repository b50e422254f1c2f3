package com.apptimize;

/** Sends the pending results when the queue runs its callbacks. */
class QueueCallback implements Runnable {
    final ExperimentManager manager;

    QueueCallback(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.sendPendingEvents();
    }
}
