/*
 * Holds one experiment group as a pair of read-only rule and condition lists, and converts it to
 * and from org.json objects. fromJson builds a group from parsed rules plus a keyed condition
 * array, while toJson has populateJson write the conditions and then let each rule write into the
 * same object. The static helpers apply these conversions across lists of groups and gather the
 * groups' rules into a single list. JSON keys come from a small table filled once in the static
 * initializer.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import lombok.SneakyThrows;

public class ExperimentGroup {
    /**
     * Built once when the class loads, so it is ready before any static method or constructor can
     * run.
     */
    private static final String[] lookupStrings;

    static {
        String[] strings = new String[2];
        strings[0] = decode("");
        strings[1] = decode("");
        lookupStrings = strings;
    }

    public static int instanceCount = 0;
    public final List<Rule> ruleList;
    public final List<ViewKey> conditionList;

    public ExperimentGroup(List<Rule> rules, List<ViewKey> conditions) {
        // Wrapped, not copied: nobody can change the lists through these fields, but later changes
        // to the lists passed in still show through.
        ruleList = Collections.unmodifiableList(rules);
        conditionList = Collections.unmodifiableList(conditions);
    }

    // Each character is XORed with a rotating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 27;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 71;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        // Interning returns the canonical String instance, so equal keys share one object.
        return new String(chars).intern();
    }

    /**
     * SneakyThrows lets a JSONException escape unchecked, without a throws clause.
     */
    @SneakyThrows
    public static ExperimentGroup fromJson(JSONObject json) {
        // Rules are parsed from the whole object; conditions come from the array under the second
        // table key, and a missing key makes getJSONArray throw.
        return new ExperimentGroup(RuleParser.parseRules(json), ViewKey.fromJsonArray(json.getJSONArray(lookupStrings[1])));
    }

    @SneakyThrows
    public void populateJson(JSONObject json) {
        int flowFlag = instanceCount;
        // Conditions go in first; each rule's writeTo then receives the same object, so a rule
        // writing the same key would replace the conditions array.
        json.put(lookupStrings[0], ViewKey.toJsonArray(this.conditionList));
        Iterator<Rule> it = this.ruleList.iterator();
        while (it.hasNext()) {
            it.next().writeTo(json);
            if (flowFlag != 0) {
                return;
            }
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        populateJson(json);
        return json;
    }

    /**
     * An empty array yields an empty list; an element that is not an object makes getJSONObject
     * throw, passed on unchecked by SneakyThrows.
     */
    @SneakyThrows
    public static List<ExperimentGroup> parseList(JSONArray array) {
        int flowFlag = instanceCount;
        ArrayList list = new ArrayList();
        int i = 0;
        while (i < array.length()) {
            list.add(fromJson(array.getJSONObject(i)));
            i++;
            if (flowFlag != 0) {
                break;
            }
        }
        return list;
    }

    public static JSONArray toJsonArray(List<ExperimentGroup> groups) {
        int flowFlag = instanceCount;
        JSONArray array = new JSONArray();
        Iterator<ExperimentGroup> it = groups.iterator();
        while (it.hasNext()) {
            array.put(it.next().toJson());
            if (flowFlag != 0) {
                break;
            }
        }
        return array;
    }

    /**
     * Concatenates rule lists in group order; duplicates are kept and an empty input gives an
     * empty, mutable list.
     */
    public static List<Rule> flattenRules(List<ExperimentGroup> groups) {
        int flowFlag = instanceCount;
        ArrayList rules = new ArrayList();
        for (ExperimentGroup group : groups) {
            rules.addAll(group.ruleList);
            if (flowFlag != 0) {
                break;
            }
        }
        return rules;
    }

}
