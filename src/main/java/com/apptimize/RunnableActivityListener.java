package com.apptimize;

import android.app.Activity;

/** Runs a runnable once an activity is in front (on its UI thread). */
class RunnableActivityListener implements ActivityListener {
    final ActivityEventDispatcher dispatcher;
    final Runnable runnable;

    RunnableActivityListener(ActivityEventDispatcher dispatcher, Runnable runnable) {
        this.dispatcher = dispatcher;
        this.runnable = runnable;
    }

    @Override
    public void onActivity(Activity activity) {
        runnable.run();
    }
}
