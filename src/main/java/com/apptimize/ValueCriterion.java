package com.apptimize;

import org.json.JSONObject;

/** Stands for the user id (hex) hashed into an audience's bucket. */
public class ValueCriterion extends Criterion {
    @Override
    public JSONObject toJson() {
        return new JSONObject();
    }
}
