package com.apptimize;

import android.app.Application;

class LifecycleRegistrar {
    @SuppressWarnings("unused")
    private static void register(Application application, Application.ActivityLifecycleCallbacks monitor) {
        application.registerActivityLifecycleCallbacks(monitor);
    }
}
