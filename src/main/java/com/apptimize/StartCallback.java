package com.apptimize;

/** Connects the RealtimeMessenger while the app is in the foreground and stops it otherwise. */
class StartCallback {
    final RealtimeMessenger messenger;

    StartCallback(RealtimeMessenger messenger, RealtimeMessengerAccess unused) {
        this.messenger = messenger;
    }

    /** @param started true while an activity of the app is started */
    void onStateChanged(boolean started) {
        // setConnected(true) stops the dispatcher, setConnected(false) lets it connect
        messenger.setConnected(!started);
    }
}
