package com.apptimize;

import android.os.Handler;

/**
 * The session parts shared by the SdkContext and its hub (ProcessHub). Start-up fills them:
 * multiprocess (the app runs the SDK in several processes), link (the event sink to the SDK's service,
 * PollingMessengerClient or OfflineEventSink), service (the service's handler, when the service runs in
 * this process), session (the realtime session) and sessionState.
 */
public class SessionStorage {
    volatile boolean multiprocess;
    volatile EventSinkBase link;
    volatile Handler service;
    volatile Session session;
    volatile SessionState sessionState;
}
