package com.apptimize;

import android.app.Activity;

/** Calls one queued listener with the activity in front. */
class ListenerInvocation implements Runnable {
    final ActivityEventDispatcher outer;
    final ActivityListener listener;
    final Activity activity;

    ListenerInvocation(ActivityEventDispatcher outer, ActivityListener listener, Activity activity) {
        this.outer = outer;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void run() {
        listener.onActivity(activity);
    }
}
