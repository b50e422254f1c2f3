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

    public MethodBinder addMethod(String key, Method m) {
        m.setAccessible(true);
        this.methods.put(key, m);
        return this;
    }

    public EventNotifier bind(DebugFlags2 target) {
        EventNotifier n = new EventNotifier(this.target, target, this.name, this.methods);
        target.register(name, n);
        return n;
    }
}
