/*
 * Wraps the conditions read from a node's disabledWhen array and writes them back under the same
 * key. fromJson returns the shared DEFAULT instance whenever that array is absent or empty, and
 * writeJson then writes nothing, so an empty set round-trips to DEFAULT.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Rules of which any one holding disables a node. */
public class SecondaryVariableSet {
    static final String KEY = "disabledWhen";

    public static final SecondaryVariableSet DEFAULT = new SecondaryVariableSet(Collections.<ExpressionRule>emptyList());

    private final List<ExpressionRule> rules;

    SecondaryVariableSet(List<ExpressionRule> rules) {
        // The list is stored as given, without a copy.
        this.rules = rules;
    }

    public static SecondaryVariableSet fromJson(JSONObject json, SdkContext sdk) throws JSONException {
        List<ExpressionRule> rules = RuleParser.parseConditions(json.optJSONArray(KEY), sdk);
        return rules.isEmpty() ? DEFAULT : new SecondaryVariableSet(rules);
    }

    public List<ExpressionRule> getRules() {
        return rules;
    }

    public void writeJson(JSONObject json) throws JSONException {
        if (!rules.isEmpty()) {
            json.put(KEY, ExpressionRule.toJsonArray(rules));
        }
    }
}
