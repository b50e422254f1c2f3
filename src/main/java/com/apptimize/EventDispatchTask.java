/*
 * Carries new metadata and its details to the ExperimentManager. When run, it passes the stored
 * fields to addEventWithDetails on whichever thread runs it.
 */
package com.apptimize;

/** Hands new metadata to the ExperimentManager on its queue. */
class EventDispatchTask implements Runnable {
    final ExperimentManager manager;
    final MetaData event;
    final String attributes;
    final String metrics;
    final boolean disableJS;

    EventDispatchTask(ExperimentManager manager, MetaData event, String attributes, String metrics, boolean disableJS) {
        this.manager = manager;
        this.event = event;
        this.attributes = attributes;
        this.metrics = metrics;
        this.disableJS = disableJS;
    }

    @Override
    public void run() {
        manager.addEventWithDetails(event, attributes, metrics, disableJS);
    }
}
