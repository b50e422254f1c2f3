/*
 * Holds one possibly null int for a source id and writes it under the "int" type tag, with null
 * written as JSONObject.NULL so the value key is still present.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A configured int value. */
public class IntSource extends ExperimentSource {
    static final String TYPE_NAME = "int";

    private final Integer value;

    IntSource(long id, Integer value) {
        super(id);
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    @Override
    void writeValue(JSONObject json) throws JSONException {
        json.put(TYPE, TYPE_NAME);
        json.put(VALUE, value == null ? JSONObject.NULL : value);
    }
}
