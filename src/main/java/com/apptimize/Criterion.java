package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One input of an audience's bucket hash: a fixed seed key (KeyCriterion) or the user id (ValueCriterion).
 */
public abstract class Criterion {
    static final String KEY = "key";

    public static Criterion fromJson(JSONObject json) throws JSONException {
        if (json.has(KEY)) {
            return new KeyCriterion(json.getString(KEY));
        }
        return new ValueCriterion();
    }

    public abstract JSONObject toJson() throws JSONException;
}
