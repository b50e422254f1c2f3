package com.apptimize;

import android.app.Activity;

/** Runs a runnable once an activity is in front (on its UI thread). */
class RunnableActivityListener implements ActivityListener {
    final ActivityEventDispatcher outer;
    final Runnable runnable;

    RunnableActivityListener(ActivityEventDispatcher outer, Runnable runnable) {
        this.outer = outer;
        this.runnable = runnable;
    }

    @Override
    public void onActivity(Activity activity) {
        runnable.run();
    }
}
