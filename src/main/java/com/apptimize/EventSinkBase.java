package com.apptimize;

/**
 * Where the process hub (ProcessHub) sends what must reach the SDK's other processes: events (a
 * notifier's call) and metrics (a state key), sync and reset requests. PollingMessengerClient sends
 * them to ApptimizeService; OfflineEventSink keeps them in this process.
 */
abstract class EventSinkBase {

    public abstract int getPid();

    public abstract void bindService();

    public abstract void recordEvent(String name, String valueName, long value, Object[] args);

    public abstract void recordMetric(String name, String valueName, long value, Object[] args);

    public abstract void setCallback(ConnectionCallback callback);

    public abstract void requestSync();

    public abstract void requestReset();

    public abstract void stop();
}
