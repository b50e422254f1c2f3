package com.apptimize;

/** The command a RepeatingTask repeats; each run is noted as the task's lastRunTime. */
class RepeatingRunnable implements Runnable {
    final RepeatingTask task;
    final Runnable command;

    RepeatingRunnable(RepeatingTask task, Runnable command) {
        this.task = task;
        this.command = command;
    }

    @Override
    public void run() {
        command.run();
        synchronized (task) {
            task.lastRunTime = System.currentTimeMillis();
        }
    }
}
