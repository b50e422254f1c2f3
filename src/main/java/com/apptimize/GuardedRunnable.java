package com.apptimize;

/** Runs a background task with its thread marked as the dispatcher's thread. */
class GuardedRunnable implements Runnable {
    final ActivityEventDispatcher dispatcher;
    final Runnable runnable;

    GuardedRunnable(ActivityEventDispatcher dispatcher, Runnable runnable) {
        this.dispatcher = dispatcher;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        dispatcher.runExclusive(runnable);
    }
}
