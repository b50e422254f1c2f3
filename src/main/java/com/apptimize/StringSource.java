/*
 * A string-valued experiment source that serializes its type tag and value. A null value is stored
 * as an explicit JSON null.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A configured string value. */
public class StringSource extends ExperimentSource {
    static final String TYPE_NAME = "string";

    private final String value;

    StringSource(long id, String value) {
        super(id);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    void writeValue(JSONObject json) throws JSONException {
        json.put(TYPE, TYPE_NAME);
        // org.json's put with a null value removes the key, so JSONObject.NULL keeps the VALUE key
        // present.
        json.put(VALUE, value == null ? JSONObject.NULL : value);
    }
}
