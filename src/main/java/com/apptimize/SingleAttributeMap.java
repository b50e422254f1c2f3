package com.apptimize;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/** A map of one attribute (its value may be null, which removes the attribute). */
class SingleAttributeMap extends AbstractMap<String, Object> {
    final ExperimentManager manager;
    private final Map.Entry<String, Object> entry;

    SingleAttributeMap(ExperimentManager manager, String name, Object value) {
        this.manager = manager;
        this.entry = new AbstractMap.SimpleImmutableEntry<String, Object>(name, value);
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        return Collections.singleton(entry);
    }
}
