package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Operand that is the value of the named feature flag (for IS_TRUE and boolean equality). */
class ScriptCondition extends Condition {
    private final String flagName;

    ScriptCondition(String flagName, SdkContext sdk) {
        this.flagName = flagName;
    }

    @Override
    public Object resolve(EvalContext context) {
        return context.getFlags().get(flagName);
    }

    @Override
    public void writeTo(JSONObject result) {
        try {
            result.put(ExpressionRule.s(48), flagName);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void log() {
        Logger.info(ExpressionRule.logTag, flagName);
    }
}
