package com.apptimize;

import java.util.Map;

/** Watches what the ExperimentManager records: enrolments and events. */
public interface EventTracker {
    void onEnrolled(long experimentId);

    void onEvent(String name, EventType type, Map<String, Object> details);

    void onServerRequest();
}
