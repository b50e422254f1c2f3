package com.apptimize;

import android.view.View;

import java.util.Map;

/**
 * A view as a binding state sees it when it is resolved: the view, its properties and the values pending on it.
 */
public class ViewSnapshot {

    private final BindingRegistry registry;
    private final View view;
    private final Map<MethodFinder<?, ?, ?>, Object> pendingValues;

    public ViewSnapshot(BindingRegistry registry, View view, Map<MethodFinder<?, ?, ?>, Object> pendingValues) {
        this.registry = registry;
        this.view = view;
        this.pendingValues = pendingValues;
    }

    /** The payload that makes value pending for the named property and sets it on the view. */
    Runnable change(final String name, final Object value) {
        return new Runnable() {
            @Override
            public void run() {
                MethodFinder<?, ?, ?> property = registry.findProperty(view, name);
                if (property == null) return;
                pendingValues.put(property, value);
                property.setValue(view, value);
            }
        };
    }
}
