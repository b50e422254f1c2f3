package com.apptimize;

/** Milestones of the live session, recorded in the EventLog trail. */
class RealtimeEvents {

    /** The dashboard has started the session. */
    static void onConnected() {
        EventLog.record("", System.currentTimeMillis());
    }
}
