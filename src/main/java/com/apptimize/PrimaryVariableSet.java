/*
 * Wraps the rules read from a node's "enabledWhen" array and writes them back, with one shared
 * DEFAULT instance for the no-rules case.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** The rules that must all hold for a node to be enabled. */
public class PrimaryVariableSet {
    static final String KEY = "enabledWhen";

    public static final PrimaryVariableSet DEFAULT = new PrimaryVariableSet(Collections.<ExpressionRule>emptyList());

    private final List<ExpressionRule> rules;

    PrimaryVariableSet(List<ExpressionRule> rules) {
        this.rules = rules;
    }

    public static PrimaryVariableSet fromJson(JSONObject json, SdkContext sdk) throws JSONException {
        List<ExpressionRule> rules = RuleParser.parseConditions(json.optJSONArray(KEY), sdk);
        // An empty parse result maps to the shared DEFAULT, so every rule-less node uses the same
        // object.
        return rules.isEmpty() ? DEFAULT : new PrimaryVariableSet(rules);
    }

    public List<ExpressionRule> getRules() {
        return rules;
    }

    public void writeJson(JSONObject json) throws JSONException {
        // An empty set writes no key, which fromJson reads back as DEFAULT.
        if (!rules.isEmpty()) {
            json.put(KEY, ExpressionRule.toJsonArray(rules));
        }
    }
}
