/*
 * Keeps one key/value map per AttributeScope and merges them for lookups; every method is
 * synchronized on the store, and each read of a whole scope returns a fresh copy, so callers never
 * hold the live maps.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/** The attributes targeting is evaluated against, kept per scope. */
public class AttributeStore {
    private final Map<AttributeScope, Map<String, Object>> scopes = new EnumMap<>(AttributeScope.class);

    public AttributeStore() {
        // Every scope gets its map up front, so get, clear and putAll never meet a missing scope
        // map.
        for (AttributeScope scope : AttributeScope.values()) {
            scopes.put(scope, new HashMap<String, Object>());
        }
    }

    /** Stores the values (a null value removes its key); true when anything changed. */
    public synchronized boolean putAll(AttributeScope scope, Map<String, Object> values) {
        if (values == null) {
            return false;
        }
        Map<String, Object> current = scopes.get(scope);
        boolean changed = false;
        // Example: current {a=1}, values {a=1, b=null} leaves changed false; {a=2} replaces the
        // value and sets it true.
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                // Computed before the remove, so removing an absent key does not count as a
                // change.
                changed |= current.containsKey(entry.getKey());
                current.remove(entry.getKey());
            } else if (!value.equals(current.get(entry.getKey()))) {
                // Also reached when the key is absent, since equals against null is false.
                current.put(entry.getKey(), value);
                changed = true;
            }
        }
        return changed;
    }

    public synchronized Object get(AttributeScope scope, String key) {
        return scopes.get(scope).get(key);
    }

    public synchronized void clear(AttributeScope scope) {
        scopes.get(scope).clear();
    }

    /** Every attribute of every scope; a later scope's value wins for the same key. */
    public synchronized Map<String, Object> getAttributes() {
        return getAttributesFor(new AttributeFilter() {
            @Override
            public boolean includes(AttributeScope scope) {
                return true;
            }
        });
    }

    public synchronized Map<String, Object> getUserAttributes() {
        return getAttributesOf(AttributeScope.USER);
    }

    public synchronized Map<String, Object> getDeviceAttributes() {
        return getAttributesOf(AttributeScope.DEVICE);
    }

    public synchronized Map<String, Object> getAttributesOf(AttributeScope scope) {
        return new HashMap<>(scopes.get(scope));
    }

    public synchronized Map<String, Object> getAttributesFor(AttributeFilter filter) {
        Map<String, Object> result = new HashMap<>();
        // Scopes are merged in declaration order USER, DEVICE, RESOLVED, INTERNAL, so with x=1 in
        // USER and x=2 in INTERNAL the result holds x=2.
        for (AttributeScope scope : AttributeScope.values()) {
            if (filter.includes(scope)) {
                result.putAll(scopes.get(scope));
            }
        }
        return result;
    }
}
