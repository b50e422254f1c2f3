package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** Collects methods of an object under keys and makes the JsBridge that calls them elsewhere. */
public class MapMethodRegistry {
    private final Object target;
    private final Map<String, Method> methods = new HashMap<>();

    public MapMethodRegistry(Object target) {
        this.target = target;
    }

    public MapMethodRegistry register(String key, Method method) {
        method.setAccessible(true);
        methods.put(key, method);
        return this;
    }

    /** Calls go to the dispatcher's thread. */
    public JsBridge build(TaskExecutor dispatcher) {
        return new JsBridge(target, methods, dispatcher, null);
    }

    /** Calls go to the process holding the mirrored state, through the target's entry on the hub. */
    public JsBridge bind(ProcessHub host) {
        String name = target.getClass().getName();
        EventNotifier entry = host.getEntry(name);
        if (entry == null) {
            entry = new EventNotifier((ConfigSync) target, host, name, methods);
            host.register(name, entry);
        } else {
            entry.addMethods(methods);
        }
        return new JsBridge(target, methods, null, entry);
    }
}
