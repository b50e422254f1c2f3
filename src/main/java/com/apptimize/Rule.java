/*
 * Models one rule of an experiment group and maps it to and from JSON. fromJson treats every part
 * as optional: absent condition arrays become empty lists, an absent group becomes null and absent
 * audiences become an empty list. toJson always writes the two condition arrays and the audience
 * array, but writes the group only when there is one. writeTo appends the rule to a group's rules
 * array, the same array RuleParser.parseRules reads, and a ConfigVisitor reaches the audiences
 * through getVariants.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rule of an experiment group: it holds when any of its "any" conditions or all of its "all" conditions
 * hold; then its own group (view conditions and nested rules) applies and its audiences are allocated.
 */
public class Rule implements ConfigNode {
    private static final String ANY = "any";
    private static final String ALL = "all";
    private static final String GROUP = "group";
    private static final String AUDIENCES = "audiences";

    private final List<ExpressionRule> anyConditions;
    private final List<ExpressionRule> allConditions;
    private final ExperimentGroup group;
    private final List<AudienceConfig> audiences;

    /**
     * The lists are wrapped, not copied. unmodifiableList is a read-only view, so whoever built
     * the lists must not change them afterwards.
     */
    Rule(List<ExpressionRule> anyConditions, List<ExpressionRule> allConditions, ExperimentGroup group,
         List<AudienceConfig> audiences) {
        this.anyConditions = Collections.unmodifiableList(anyConditions);
        this.allConditions = Collections.unmodifiableList(allConditions);
        this.group = group;
        this.audiences = Collections.unmodifiableList(audiences);
    }

    /**
     * The nested group is read by ExperimentGroup.fromJson without the SdkContext, while the
     * audiences and conditions receive sdk.
     */
    static Rule fromJson(JSONObject json, SdkContext sdk) throws JSONException {
        JSONObject groupJson = json.optJSONObject(GROUP);
        List<AudienceConfig> audiences = new ArrayList<>();
        JSONArray audienceArray = json.optJSONArray(AUDIENCES);
        if (audienceArray != null) {
            for (int i = 0; i < audienceArray.length(); i++) {
                audiences.add(AudienceConfig.fromJson(audienceArray.getJSONObject(i), sdk));
            }
        }
        return new Rule(RuleParser.parseConditions(json.optJSONArray(ANY), sdk),
                RuleParser.parseConditions(json.optJSONArray(ALL), sdk),
                groupJson == null ? null : ExperimentGroup.fromJson(groupJson), audiences);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ANY, ExpressionRule.toJsonArray(anyConditions));
        json.put(ALL, ExpressionRule.toJsonArray(allConditions));
        // A null group leaves the key out, so fromJson reads it back as null.
        if (group != null) {
            json.put(GROUP, group.toJson());
        }
        JSONArray audienceArray = new JSONArray();
        for (AudienceConfig audience : audiences) {
            audienceArray.put(audience.toJson());
        }
        json.put(AUDIENCES, audienceArray);
        return json;
    }

    /** Adds this rule to the rule list of a group's JSON. */
    public void writeTo(JSONObject json) throws JSONException {
        // The array is created on first use and each later call appends to it, so calling twice on
        // the same object adds the rule twice.
        JSONArray rules = json.optJSONArray(RuleParser.RULES);
        if (rules == null) {
            rules = new JSONArray();
            json.put(RuleParser.RULES, rules);
        }
        rules.put(toJson());
    }

    public List<ExpressionRule> getAnyConditions() {
        return anyConditions;
    }

    public List<ExpressionRule> getAllConditions() {
        return allConditions;
    }

    public ExperimentGroup getGroup() {
        return group;
    }

    @Override
    public boolean acceptVisitor(ConfigVisitor visitor) {
        return visitor.accept(this);
    }

    @Override
    public List<ConfigNode> getVariants() {
        // Each call returns a fresh copy, so a visitor may change the returned list without
        // touching this rule. The audiences are the only variants.
        return new ArrayList<ConfigNode>(audiences);
    }
}
