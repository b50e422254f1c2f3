/*
 * Captures a listener and an activity so that the onActivity call can be queued now and made later
 * on whatever thread runs this Runnable.
 */
package com.apptimize;

import android.app.Activity;

/** Calls one queued listener with the activity in front. */
class ListenerInvocation implements Runnable {
    final ActivityEventDispatcher dispatcher;
    final ActivityListener listener;
    final Activity activity;

    ListenerInvocation(ActivityEventDispatcher dispatcher, ActivityListener listener, Activity activity) {
        this.dispatcher = dispatcher;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void run() {
        listener.onActivity(activity);
    }
}
