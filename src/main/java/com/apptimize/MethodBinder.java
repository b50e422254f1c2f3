/*
 * Collects named reflective methods for a ConfigSync target and makes each accessible. bind then
 * wraps them into an EventNotifier registered with a ProcessHub under the name, which defaults to
 * the target's class name. Methods must be added before bind, which hands over the map.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MethodBinder {
    private ConfigSync target;
    private String name;
    private Map<String, Method> methods;

    public MethodBinder(ConfigSync target) {
        this.target = target;
        this.name = target.getClass().getName();
        this.methods = new HashMap<String, Method>();
    }

    public MethodBinder setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * A repeated key replaces the earlier method.
     */
    public MethodBinder addMethod(String key, Method method) {
        method.setAccessible(true);
        this.methods.put(key, method);
        return this;
    }

    public EventNotifier bind(ProcessHub hub) {
        EventNotifier notifier = new EventNotifier(this.target, hub, this.name, this.methods);
        hub.register(name, notifier);
        return notifier;
    }
}
