package com.apptimize;

/** Runs the RealtimeClient's reconnect once the ResetTask's delay has passed. */
class ResetRunnable implements Runnable {
    final ResetTask task;

    ResetRunnable(ResetTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.realtimeClient.onReconnectTimer();
    }
}
