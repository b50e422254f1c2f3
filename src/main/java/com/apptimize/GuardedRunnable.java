package com.apptimize;

/** Runs a background task with its thread marked as the dispatcher's thread. */
class GuardedRunnable implements Runnable {
    final ActivityEventDispatcher outer;
    final Runnable runnable;

    GuardedRunnable(ActivityEventDispatcher outer, Runnable runnable) {
        this.outer = outer;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        outer.runExclusive(runnable);
    }
}
