/*
 * Event sink that works without a service connection: binding, metrics, reset and stop do nothing,
 * and the pid is reported as 0. A sync request completes at once through the stored callback, if
 * one is set.
 */
package com.apptimize;

/**
 * An event sink which does not talk to the service; events are only marked locally.
 */
class OfflineEventSink extends EventSinkBase {

    private ProcessHub hub;
    private ConnectionCallback callback = null;

    public OfflineEventSink(ProcessHub hub) {
        this.hub = hub;
    }

    @Override
    public int getPid() {
        return 0;
    }

    @Override
    public void bindService() {
    }

    @Override
    public void recordEvent(String name, String value, long num, Object[] args) {
        // Each event only flushes the sync of the hub entry for that name; the value, number and
        // args are not used.
        hub.getEntry(name).getSync().flush();
    }

    @Override
    public void recordMetric(String name, String value, long num, Object[] args) {
    }

    @Override
    public void setCallback(ConnectionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void requestSync() {
        if (callback != null) callback.onSyncFinished();
    }

    @Override
    public void requestReset() {
    }

    @Override
    public void stop() {
    }
}
