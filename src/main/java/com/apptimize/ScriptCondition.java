package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Operand that is the value of the named feature flag (for IS_TRUE and boolean equality). */
class ScriptCondition extends Attribute2 {
    private final String script;

    ScriptCondition(String script, SdkContext sdk) {
        this.script = script;
    }

    @Override
    public Object resolve(EvalContext context) {
        return context.getFlags().get(script);
    }

    @Override
    public void writeTo(JSONObject result) {
        try {
            result.put(ExpressionRule.s(48), script);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void log() {
        Logger.info(ExpressionRule.logTag, script);
    }
}
