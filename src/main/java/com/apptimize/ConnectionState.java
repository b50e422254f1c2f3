package com.apptimize;

/** States of the RealtimeClient's link. */
enum ConnectionState {
    STOPPED,
    STARTING,
    CONNECTING,
    OPEN,
    CLOSING,
    RECONNECT_PENDING
}
