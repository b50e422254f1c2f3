/*
 * Holds a single key string and serialises it as a one-entry JSON object under the KEY name.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A seed key hashed into an audience's bucket. */
public class KeyCriterion extends Criterion {
    private final String key;

    public KeyCriterion(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY, key);
        return json;
    }
}
