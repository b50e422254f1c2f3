package com.apptimize;

/** The kinds of events the SDK records. */
public enum EventType {
    CUSTOM(""),
    INTERACTION(""),
    SCREEN(""),
    SYSTEM(""),
    INTERNAL(""),
    STARTUP("");

    private final String v3Prefix;

    EventType(String v3Prefix) {
        this.v3Prefix = v3Prefix;
    }

    /** Put before the name of the metric an event of this kind counts. */
    public String getV3Prefix() {
        return v3Prefix;
    }
}
