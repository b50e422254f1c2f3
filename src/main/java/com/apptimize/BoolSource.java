package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A configured code-block value: the name of the method the variant runs. */
public class BoolSource extends ExperimentSource {
    static final String TYPE_NAME = "bool";

    private final String value;

    BoolSource(long id, String value) {
        super(id);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    void writeValue(JSONObject json) throws JSONException {
        json.put(TYPE, TYPE_NAME);
        json.put(VALUE, value == null ? JSONObject.NULL : value);
    }
}
