package com.apptimize;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the activity that is in front, the listeners queued until an activity runs them,
 * and the listeners told when the app comes to the front (onActivity) or leaves it (onBackground).
 */
class ActivityTracker implements ScheduledStarter {
    private final ActivityEventDispatcher dispatcher;
    private final Queue<ActivityListener> pending = new LinkedList<>();
    private final List<ActivityListener> listeners = new CopyOnWriteArrayList<>();
    private Activity activity = null;
    private volatile boolean inBackground = true;

    ActivityTracker(ActivityEventDispatcher dispatcher, ActivityTrackerAccess marker) {
        this.dispatcher = dispatcher;
    }

    synchronized void attach(Activity activity) {
        this.activity = activity;
        pending.add(new ActivityCallback(this));
    }

    void detach(Activity activity) {
        synchronized (this) {
            if (this.activity != activity) {
                return;
            }
            this.activity = null;
        }
        if (!inBackground) {
            inBackground = true;
            for (ActivityListener listener : listeners) {
                listener.onBackground();
            }
        }
    }

    synchronized Activity getActivity() {
        return activity;
    }

    synchronized void enqueue(ActivityListener listener) {
        pending.add(listener);
    }

    /** The next queued listener, while the given activity is still the one in front. */
    synchronized ActivityListener poll(Activity activity) {
        if (this.activity != activity) {
            return null;
        }
        return pending.poll();
    }

    void addListener(ActivityListener listener) {
        listeners.add(listener);
    }

    boolean isInBackground() {
        return inBackground;
    }

    /** Runs on the UI thread of an activity that has come to the front. */
    @Override
    public void handleActivity(Activity activity) {
        inBackground = false;
        for (ActivityListener listener : listeners) {
            listener.onActivity(activity);
        }
    }
}
