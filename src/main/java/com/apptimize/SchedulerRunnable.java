/*
 * When run, passes a NestedActivityCallback built around this runnable, which carries the starter
 * and dispatcher, to the dispatcher's dispatch method.
 */
package com.apptimize;

class SchedulerRunnable implements Runnable {
    final ScheduledStarter starter;
    final ActivityEventDispatcher scheduler;

    SchedulerRunnable(ScheduledStarter starter, ActivityEventDispatcher scheduler) {
        this.starter = starter;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        scheduler.dispatch(new NestedActivityCallback(this));
    }
}
