/*
 * Holds one configured experiment variant, built by fromJson and written back by toJson, and
 * supplies its enabling and disabling rules to VariantProvider from its two variable sets. The two
 * directions mirror each other: testId and startTime are written only when present, and the
 * variable sets read and write their own keys on the same JSON object.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One variant of an experiment as the configuration describes it: who it is for, its variables, its cycle and phase. */
public class ExperimentInfo implements VariantProvider {
    private final PrimaryVariableSet primaryVariables;
    private final SecondaryVariableSet secondaryVariables;
    private final long id;
    private final Long testId;
    private final String name;
    private final String variantName;
    private final List<Constants> variables;
    private final Long startTime;
    private final int cycle;
    private final int phase;

    public ExperimentInfo(PrimaryVariableSet primaryVariables, SecondaryVariableSet secondaryVariables, long id, Long testId,
                          String name, String variantName, List<Constants> variables, Long startTime, int cycle, int phase) {
        this.primaryVariables = primaryVariables;
        this.secondaryVariables = secondaryVariables;
        this.id = id;
        this.testId = testId;
        this.name = name;
        this.variantName = variantName;
        // A null list becomes an empty one; otherwise the list is wrapped read-only, so
        // getVariables callers cannot change it, though it still reflects later changes made
        // through the caller's list.
        this.variables = variables == null ? Collections.<Constants>emptyList() : Collections.unmodifiableList(variables);
        this.startTime = startTime;
        this.cycle = cycle;
        this.phase = phase;
    }

    public static ExperimentInfo fromJson(JSONObject json, SdkContext sdk) throws JSONException {
        List<Constants> variables = new ArrayList<>();
        // variables is optional: a missing or non-array value leaves the list empty, but an
        // element that is not an object makes getJSONObject throw.
        JSONArray array = json.optJSONArray("variables");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                variables.add(Constants.parse(array.getJSONObject(i), sdk));
            }
        }
        // id, name and variantName are required and throw JSONException when absent; cycle
        // defaults to 1 and phase to -1, so input without them reads as cycle 1 with no phase.
        return new ExperimentInfo(PrimaryVariableSet.fromJson(json, sdk), SecondaryVariableSet.fromJson(json, sdk),
                json.getLong("id"),
                json.has("testId") ? json.getLong("testId") : null,
                json.getString("name"),
                json.getString("variantName"),
                variables,
                json.has("startTime") ? json.getLong("startTime") : null,
                json.optInt("cycle", 1),
                json.optInt("phase", -1));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        if (testId != null) {
            // Written as a primitive long and skipped when null, so fromJson reads the absent key
            // back as null.
            json.put("testId", testId.longValue());
        }
        json.put("name", name);
        json.put("variantName", variantName);
        JSONArray array = new JSONArray();
        for (Constants variable : variables) {
            array.put(variable.toJson());
        }
        json.put("variables", array);
        if (startTime != null) {
            json.put("startTime", startTime.longValue());
        }
        json.put("cycle", cycle);
        json.put("phase", phase);
        // Each set adds its own keys to this same object, which fromJson later passes whole to the
        // matching set's fromJson.
        primaryVariables.writeJson(json);
        secondaryVariables.writeJson(json);
        return json;
    }

    public long getId() {
        return id;
    }

    public Long getTestId() {
        return testId;
    }

    public String getName() {
        return name;
    }

    public String getVariantName() {
        return variantName;
    }

    /** Identifies the variant across result states. */
    public String getKey() {
        // Derived from id alone, e.g. id 42 gives "42", so two variants with the same id share a
        // key.
        return String.valueOf(id);
    }

    public List<Constants> getVariables() {
        return variables;
    }

    public Long getStartTime() {
        return startTime;
    }

    public int getCycle() {
        return cycle;
    }

    /** The experiment's phase, -1 when it has none. */
    public int getPhase() {
        return phase;
    }

    @Override
    public List<ExpressionRule> getEnabled() {
        return primaryVariables.getRules();
    }

    @Override
    public List<ExpressionRule> getDisabled() {
        return secondaryVariables.getRules();
    }
}
