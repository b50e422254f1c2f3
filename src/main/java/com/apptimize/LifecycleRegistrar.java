/*
 * Registers the given activity-lifecycle callbacks on an Application with one static call.
 */
package com.apptimize;

import android.app.Application;

class LifecycleRegistrar {
    @SuppressWarnings("unused")
    static void register(Application application, Application.ActivityLifecycleCallbacks monitor) {
        application.registerActivityLifecycleCallbacks(monitor);
    }
}
