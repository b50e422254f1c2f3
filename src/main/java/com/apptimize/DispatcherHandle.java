/*
 * Forwards Android activity lifecycle callbacks to an ActivityEventDispatcher and to any added
 * hooks. On resume the activity is attached before the hooks run; on pause the hooks run before it
 * is detached. Stop reaches only the hooks, and the remaining callbacks do nothing.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Android's activity callbacks for the dispatcher (register it with LifecycleRegistrar): the
 * resumed activity is attached, the paused one detached, and the SDK's lifecycle hooks are told.
 */
public class DispatcherHandle implements Application.ActivityLifecycleCallbacks {
    final ActivityEventDispatcher dispatcher;
    /**
     * A copy-on-write list lets hooks be added while a callback is looping over them.
     */
    private final List<ActivityLifecycleCallbacks> hooks = new CopyOnWriteArrayList<>();

    DispatcherHandle(ActivityEventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Returns this so calls can be chained; a hook added twice is called twice.
     */
    public DispatcherHandle addCallbacks(ActivityLifecycleCallbacks hook) {
        hooks.add(hook);
        return this;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        dispatcher.attachActivity(activity);
        for (ActivityLifecycleCallbacks hook : hooks) {
            hook.onResume(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Hooks are paused while the activity is still attached, the reverse of the order used on
        // resume.
        for (ActivityLifecycleCallbacks hook : hooks) {
            hook.onPause();
        }
        dispatcher.detachActivity(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (ActivityLifecycleCallbacks hook : hooks) {
            hook.onStop(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
