package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Mirrors a ConfigSync's state changes between the app's processes: sends each change (method key, the
 * state's checksum after it, arguments) through the hub, and applies a change sent by another process.
 */
public class EventNotifier {
    private static final String TAG = EventNotifier.class.getSimpleName();

    private final ConfigSync target;
    private final ProcessHub hub;
    private final String name;
    private final Map<String, Method> methods;
    /** Set while a call from another process is applied, so that applying it is not sent back. */
    private final ThreadLocal<Boolean> applying = new ThreadLocal<>();

    public EventNotifier(ConfigSync target, ProcessHub hub, String name, Map<String, Method> methods) {
        this.target = target;
        this.hub = hub;
        this.name = name;
        this.methods = new ConcurrentHashMap<>(methods);
    }

    public ConfigSync getSync() {
        return target;
    }

    void addMethods(Map<String, Method> more) {
        methods.putAll(more);
    }

    /** Applies a change another process made and returns this state's checksum after it. */
    public long computeKey(String method, Object[] args) {
        synchronized (target) {
            Method m = methods.get(method);
            if (m != null && args != null && m.getParameterTypes().length == args.length) {
                applying.set(Boolean.TRUE);
                try {
                    m.invoke(target, args);
                } catch (IllegalAccessException e) {
                    Logger.error(TAG, method, e);
                } catch (InvocationTargetException e) {
                    Logger.error(TAG, method, e.getCause());
                } finally {
                    applying.remove();
                }
            }
            return target.computeHash();
        }
    }

    public void send(String method, long checksum, Object... args) {
        if (applying.get() != null) {
            return;
        }
        hub.publish(name, method, checksum, args);
    }

    /** The state was saved; its checksum is now the one given. */
    public void notifyState(long checksum) {
        send("", checksum);
    }

    /** The state was merged with an uploaded one; its checksum is now the one given. */
    public void notifyChange(long checksum) {
        send("", checksum);
    }
}
