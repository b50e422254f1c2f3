package com.apptimize;

/** The state of the current SDK session: when it started. */
public class SessionState {
    private final long startTime;

    public SessionState(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }
}
