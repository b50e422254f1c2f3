/*
 * Registered with TagStore, it reruns ExperimentManager.refreshExperiments with two empty maps
 * each time the stored tags or groups change.
 */
package com.apptimize;

import java.util.Collections;

/** Re-evaluates targeting when the tags change. */
class TagChangeListener implements Runnable {
    final ExperimentManager manager;

    TagChangeListener(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.refreshExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
    }
}
