/*
 * Holds a double value under an id and writes it to JSON with the "double" type tag.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A configured double value. */
public class DoubleSource extends ExperimentSource {
    static final String TYPE_NAME = "double";

    private final Double value;

    DoubleSource(long id, Double value) {
        super(id);
        this.value = value;
    }

    public Double getValue() {
        return value;
    }

    @Override
    void writeValue(JSONObject json) throws JSONException {
        json.put(TYPE, TYPE_NAME);
        // A null value is written as JSONObject.NULL, because org.json's put with a Java null
        // would remove the key.
        json.put(VALUE, value == null ? JSONObject.NULL : value);
    }
}
