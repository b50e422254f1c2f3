/*
 * A rule operand that looks up a named property in the evaluation context's ValueResolver. It is
 * always compared as a version and is serialised as its name.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Operand read from the SDK's device and app properties (ValueResolver); compared as versions. */
class ValueCondition extends Condition {
    private final String name;

    ValueCondition(String name) {
        this.name = name;
    }

    @Override
    public Object resolve(EvalContext context) {
        ValueResolver resolver = context.getResolver();
        // Yields null both when the context has no resolver and when the name is unknown.
        if (resolver == null || !resolver.hasValue(name)) {
            return null;
        }
        return resolver.getValue(name);
    }

    @Override
    public boolean comparesAsVersions(EvalContext context) {
        return true;
    }

    @Override
    public void writeTo(JSONObject result) {
        try {
            result.put(ExpressionRule.s(59), name);
        } catch (JSONException e) {
            // JSON failures surface as an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void log() {
        Logger.info(ExpressionRule.logTag, name);
    }
}
