package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A configured code-block value: the name of the method the variant runs. */
public class BoolSource extends StringSource {
    static final String TYPE_NAME = "bool";

    BoolSource(long id, String value) {
        super(id, value);
    }

    @Override
    void writeValue(JSONObject json) throws JSONException {
        super.writeValue(json);
        json.put(TYPE, TYPE_NAME);
    }
}
