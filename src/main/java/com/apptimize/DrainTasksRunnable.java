package com.apptimize;

import android.app.Activity;

/** Posted to an activity's UI thread: runs the listeners queued for it. */
class DrainTasksRunnable implements Runnable {
    final ActivityEventDispatcher dispatcher;
    final Activity activity;

    DrainTasksRunnable(ActivityEventDispatcher dispatcher, Activity activity) {
        this.dispatcher = dispatcher;
        this.activity = activity;
    }

    @Override
    public void run() {
        dispatcher.drainTasks(activity);
    }
}
