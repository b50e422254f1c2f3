package com.apptimize;

import org.json.JSONObject;

abstract class Attribute2 {
    public abstract Object resolve(EvalContext context);
    public boolean shouldSkip(EvalContext context) {
        return false;
    }
    public abstract void writeTo(JSONObject result);
    public abstract void log();
}
