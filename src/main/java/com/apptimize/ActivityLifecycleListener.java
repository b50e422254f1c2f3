package com.apptimize;

import android.app.Activity;

import java.util.Collections;

class ActivityLifecycleListener implements ActivityLifecycleCallbacks {

    final ExperimentManager manager;

    ActivityLifecycleListener(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onResume(Activity activity) {
        if (manager.shutdown) {
            return;
        }

        manager.eventQueue.activate();

        if ((!manager.debugMode ||
                ConnectivityUtils.isExplicitlyEnabled(activity))) {
            manager.refreshVariants(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        }

        manager.adjustActivityCount(+1);
    }

    @Override
    public void onStop(Activity activity) {

        if (manager.shutdown) {
            return;
        }

        manager.eventQueue.activate();
        manager.adjustActivityCount(+1);
    }

    @Override
    public void onPause() {
        if (manager.shutdown) {
            return;
        }

        manager.eventQueue.deactivate();
        manager.pipeline.onPause();

        manager.adjustActivityCount(-1);
    }

}
