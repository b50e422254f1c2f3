package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Operand that is the set of tags stored under the given tag group (for INTERSECTS). */
class PatternCondition extends Condition {
    private final String pattern;

    PatternCondition(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public Object resolve(EvalContext context) {
        return context.getTags().get(pattern);
    }

    @Override
    public void writeTo(JSONObject result) {
        try {
            result.put(ExpressionRule.s(46), pattern);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void log() {
        Logger.info(ExpressionRule.logTag, pattern);
    }
}
