/*
 * Forwards activity lifecycle events to a shared ExperimentManager and does nothing once the
 * manager's shutdown flag is set. Each resume adds one to the manager's counter and each pause
 * takes one away, so the two calls balance.
 */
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

        manager.executor.activate();

        // In debug mode, experiments refresh only when the activity explicitly enables
        // connectivity; otherwise every resume refreshes them, with empty maps.
        if ((!manager.debugMode ||
                ConnectivityUtils.isExplicitlyEnabled(activity))) {
            manager.refreshExperiments(Collections.EMPTY_MAP, Collections.EMPTY_MAP);
        }

        manager.incrementCounter(+1);
    }

    @Override
    public void onStop(Activity activity) {

        if (manager.shutdown) {
            return;
        }

        manager.executor.activate();
    }

    @Override
    public void onPause() {
        if (manager.shutdown) {
            return;
        }

        manager.executor.deactivate();
        manager.persistDeviceState();

        manager.incrementCounter(-1);
    }

}
