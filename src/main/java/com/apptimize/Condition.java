/*
 * Abstract condition that resolves to a value against an EvalContext, writes itself as JSON and
 * logs itself.
 */
package com.apptimize;

import org.json.JSONObject;

abstract class Condition {
    public abstract Object resolve(EvalContext context);
    public boolean comparesAsVersions(EvalContext context) {
        return false;
    }
    public abstract void writeTo(JSONObject result);
    public abstract void log();
}
