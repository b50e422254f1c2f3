/*
 * Turns JSON arrays into Rule and ExpressionRule lists. An absent array yields an empty list
 * rather than an error.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads the rules of a group's JSON and lists of conditions. */
public class RuleParser {
    static final String RULES = "rules";

    public static List<Rule> parseRules(JSONObject json) throws JSONException {
        List<Rule> rules = new ArrayList<>();
        JSONArray array = json.optJSONArray(RULES);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Rules read here get a null SdkContext, which Rule.fromJson passes on to its
                // conditions and audiences.
                rules.add(Rule.fromJson(array.getJSONObject(i), null));
            }
        }
        return rules;
    }

    static List<ExpressionRule> parseConditions(JSONArray array, SdkContext sdk) throws JSONException {
        if (array == null) {
            // The empty list returned for an absent array is immutable, so callers must not add to
            // it.
            return Collections.emptyList();
        }
        List<ExpressionRule> conditions = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            conditions.add(ExpressionRule.fromJson(array.getJSONObject(i), sdk));
        }
        return conditions;
    }
}
