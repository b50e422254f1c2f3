package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's own device and app properties (the operands of property rules), resolved on demand.
 */
public class ValueResolver {
    private final Map<String, Object> values;

    public ValueResolver(Map<String, ?> values) {
        this.values = new HashMap<String, Object>(values);
    }

    public boolean hasValue(String key) {
        return values.containsKey(key);
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    /** All properties, for storing as resolved attributes. */
    public Map<String, Object> resolve() {
        return Collections.unmodifiableMap(new HashMap<String, Object>(values));
    }
}
