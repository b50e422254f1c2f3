package com.apptimize;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The realtime session: before the live link opens, start() has the event sink (the link to the SDK's
 * service) sync this process's state, then tells the added callbacks how that went. With no sink there
 * is nothing to sync and the start succeeds at once.
 */
class Session implements ConnectionCallback {
    private final SdkContext context;
    private final Set<ConnectionCallback> callbacks = new CopyOnWriteArraySet<>();
    // a start is waiting for its sync result
    private boolean pending = false;

    Session(SdkContext context) {
        this.context = context;
    }

    void addCallback(ConnectionCallback callback) {
        callbacks.add(callback);
    }

    void start() {
        EventSinkBase sink = context.storage.link;
        synchronized (this) {
            pending = true;
        }
        if (sink == null) {
            onSuccess();
            return;
        }
        sink.setCallback(this);
        sink.requestSync();
    }

    synchronized void stop() {
        pending = false;
        callbacks.clear();
    }

    @Override
    public void onSuccess() {
        if (takePending()) {
            for (ConnectionCallback callback : callbacks) {
                callback.onSuccess();
            }
        }
    }

    @Override
    public void onFailure() {
        if (takePending()) {
            for (ConnectionCallback callback : callbacks) {
                callback.onFailure();
            }
        }
    }

    // Sync results that no start() waits for (other syncs of the sink) are not passed on.
    private synchronized boolean takePending() {
        boolean waiting = pending;
        pending = false;
        return waiting;
    }
}
