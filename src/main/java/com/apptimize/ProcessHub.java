package com.apptimize;

import android.os.Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The hub that mirrors state between the app's processes. Each EventNotifier registers under its name;
 * what a notifier publishes goes to the other processes through the storage's link, and events and
 * metrics for the service are handed straight to it when it runs in this process.
 * The static flags are opaque switches left at their defaults.
 */
public class ProcessHub {

    public static boolean enabled;
    public static boolean ENABLE_ASSERTS;

    private final SessionStorage storage;
    private final Map<String, EventNotifier> entries = new ConcurrentHashMap<String, EventNotifier>();

    public ProcessHub(SessionStorage storage) {
        this.storage = storage;
    }

    public void register(String name, EventNotifier notifier) {
        entries.put(name, notifier);
    }

    public EventNotifier getEntry(String name) {
        return entries.get(name);
    }

    /** Mirroring is on when the SDK runs in several processes. */
    public boolean isEnabled() {
        return storage.multiprocess;
    }

    /** The SDK's service runs in this process. */
    public boolean isInProcess() {
        return storage.service != null;
    }

    /** This process holds the mirrored state: the only process, or the one running the service. */
    public boolean isOnline() {
        return !storage.multiprocess || storage.service != null;
    }

    public void handleEvent(Message message) {
        storage.service.handleMessage(message);
    }

    public void handleMetric(Message message) {
        storage.service.handleMessage(message);
    }

    /** Sends a notifier's call (method key, state checksum, arguments) to the other processes. */
    public void publish(String name, String method, long checksum, Object[] args) {
        EventSinkBase link = storage.link;
        if (isEnabled() && link != null) {
            link.recordEvent(name, method, checksum, args);
        }
    }

    /** Asks the service to bring the processes' mirrored state in step. */
    public void persist() {
        EventSinkBase link = storage.link;
        if (isEnabled() && link != null) {
            link.requestSync();
        }
    }
}
