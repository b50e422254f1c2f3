package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operand named by a key of the configuration's URL table: its value is the list of pending payloads
 * (maps, for MATCHES_ANY); ExpressionRule.getValues builds the URL they are fetched from.
 */
class PropertyCondition extends Condition {
    private final String key;

    PropertyCondition(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public Object resolve(EvalContext context) {
        return context.getPendingPayloads();
    }

    @Override
    public void writeTo(JSONObject result) {
        try {
            result.put(ExpressionRule.s(53), key);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void log() {
        Logger.info(ExpressionRule.logTag, key);
    }
}
