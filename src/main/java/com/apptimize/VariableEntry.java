package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** One element of the variables message: a variable's name and value. */
class VariableEntry extends JSONObject {

    VariableEntry(RealtimeMessenger messenger, ApptimizeVar variable, String name, Object value) throws JSONException {
        put("name", name);
        put("value", JSONObject.wrap(value));
    }
}
