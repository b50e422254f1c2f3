/*
 * Counts the app's started activities, which the Application lifecycle callbacks report, and turns
 * the count into a foreground/background signal. Only the transitions 0→1 and 1→0 notify the
 * registered StartCallbacks. Callbacks run outside the lock, and the copy-on-write list lets that
 * iteration proceed while register adds more.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the app's activities and tells the registered callbacks when the app comes to the
 * foreground (first activity started) and when it leaves it (last activity stopped).
 */
class StartHook implements Application.ActivityLifecycleCallbacks {
    private final List<StartCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Guarded by this. It is only read or changed inside synchronized blocks.
     */
    private int startedCount = 0;

    StartHook(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    /** Adds a callback and tells it the current state. */
    void register(StartCallback callback) {
        boolean started;
        synchronized (this) {
            callbacks.add(callback);
            // The state is captured under the same lock as the add, so the new callback starts
            // from a consistent count.
            started = startedCount > 0;
        }
        // Called outside the lock so a callback that does slow work does not block lifecycle
        // events.
        callback.onStateChanged(started);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        synchronized (this) {
            startedCount++;
            // A second or later started activity means the app was already in the foreground, so
            // there is nothing to report.
            if (startedCount != 1) {
                return;
            }
        }
        notifyCallbacks(true);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        synchronized (this) {
            // A stop without a matching start is ignored, so the count never goes below zero.
            if (startedCount == 0) {
                return;
            }
            startedCount--;
            if (startedCount != 0) {
                return;
            }
        }
        notifyCallbacks(false);
    }

    private void notifyCallbacks(boolean started) {
        for (StartCallback callback : callbacks) {
            callback.onStateChanged(started);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
