package com.apptimize;

/** Tells the dashboard the attribute keys again whenever the ExperimentManager's data changes. */
class StoreObserver implements Listener {
    final RealtimeMessenger messenger;

    StoreObserver(RealtimeMessenger messenger, RealtimeMessengerAccess unused) {
        this.messenger = messenger;
    }

    @Override
    public void handle() {
        if (messenger.isReady()) {
            messenger.sendVariableKeys();
        }
    }
}
