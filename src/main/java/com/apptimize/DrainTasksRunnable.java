package com.apptimize;

import android.app.Activity;

/** Posted to an activity's UI thread: runs the listeners queued for it. */
class DrainTasksRunnable implements Runnable {
    final ActivityEventDispatcher outer;
    final Activity activity;

    DrainTasksRunnable(ActivityEventDispatcher outer, Activity activity) {
        this.outer = outer;
        this.activity = activity;
    }

    @Override
    public void run() {
        outer.drainTasks(activity);
    }
}
