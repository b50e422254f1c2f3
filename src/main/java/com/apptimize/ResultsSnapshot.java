/*
 * Holds the result of one configuration pass as a read-only value and converts it to and from a
 * JSONObject under seven fixed keys. The constructor copies every collection it receives and wraps
 * the copy as unmodifiable, so the getters hand out views that neither the caller nor the code
 * that built the snapshot can change afterwards. toJson writes each part and leaves the source,
 * the variables and the groups to their own toJson methods. fromJson reads the same keys back,
 * rebuilding variables through Constants.parse and groups through ExperimentGroup.parseList, so a
 * snapshot survives a round trip as long as every variable parses back as a NamedVariable.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outcome of processing a configuration: its source, the enrolled variables, the fallback variables,
 * the experiment id each variable belongs to, the enrolled experiment ids, the experiment names the user
 * may take part in and the experiment groups that apply. Immutable.
 */
public class ResultsSnapshot {
    private static final String SOURCE = "source";
    private static final String VARIABLES = "variables";
    private static final String FALLBACK_VARIABLES = "fallbackVariables";
    private static final String EXPERIMENT_IDS = "experimentIds";
    private static final String IDS = "ids";
    private static final String NAMES = "names";
    private static final String GROUPS = "groups";

    private final ConfigSource source;
    private final Map<String, NamedVariable> variables;
    private final Map<String, NamedVariable> fallbackVariables;
    private final Map<String, Long> experimentIds;
    private final Set<Long> ids;
    private final Set<String> names;
    private final List<ExperimentGroup> groups;

    public ResultsSnapshot(ConfigSource source, Map<String, NamedVariable> variables,
                           Map<String, NamedVariable> fallbackVariables, Map<String, Long> experimentIds,
                           Set<Long> ids, Set<String> names, List<ExperimentGroup> groups) {
        this.source = source;
        // Each collection argument must be non-null, because the copying HashMap, HashSet and
        // ArrayList constructors throw NullPointerException on null. Copying first means later
        // edits to the maps, sets and list passed in do not reach this snapshot; source is stored
        // as given.
        this.variables = Collections.unmodifiableMap(new HashMap<>(variables));
        this.fallbackVariables = Collections.unmodifiableMap(new HashMap<>(fallbackVariables));
        this.experimentIds = Collections.unmodifiableMap(new HashMap<>(experimentIds));
        this.ids = Collections.unmodifiableSet(new HashSet<>(ids));
        this.names = Collections.unmodifiableSet(new HashSet<>(names));
        this.groups = Collections.unmodifiableList(new ArrayList<>(groups));
    }

    public ConfigSource getSource() {
        return source;
    }

    public Map<String, NamedVariable> getVariables() {
        return variables;
    }

    public Map<String, NamedVariable> getFallbackVariables() {
        return fallbackVariables;
    }

    public Map<String, Long> getExperimentIds() {
        return experimentIds;
    }

    public Set<Long> getIds() {
        return ids;
    }

    public Set<String> getNames() {
        return names;
    }

    public List<ExperimentGroup> getExperimentGroups() {
        return groups;
    }

    /**
     * Sets are written in HashSet iteration order, so two equal snapshots may produce their arrays
     * in different orders. experimentIds becomes an object that maps each key to its id.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(SOURCE, source.toJson());
        json.put(VARIABLES, variablesToJson(variables));
        json.put(FALLBACK_VARIABLES, variablesToJson(fallbackVariables));
        json.put(EXPERIMENT_IDS, new JSONObject(experimentIds));
        json.put(IDS, new JSONArray(ids));
        json.put(NAMES, new JSONArray(names));
        json.put(GROUPS, ExperimentGroup.toJsonArray(groups));
        return json;
    }

    /**
     * Every key must be present. getJSONObject and getJSONArray throw JSONException when a key is
     * absent or has the wrong type, and getLong and getString throw on entries they cannot
     * convert. Repeated ids or names in the arrays collapse into one set entry.
     */
    public static ResultsSnapshot fromJson(JSONObject json, SdkContext sdk) throws JSONException, SdkException {
        Map<String, Long> experimentIds = new HashMap<>();
        JSONObject idsJson = json.getJSONObject(EXPERIMENT_IDS);
        for (Iterator<String> keys = idsJson.keys(); keys.hasNext(); ) {
            String key = keys.next();
            experimentIds.put(key, idsJson.getLong(key));
        }
        Set<Long> ids = new HashSet<>();
        JSONArray idArray = json.getJSONArray(IDS);
        for (int i = 0; i < idArray.length(); i++) {
            ids.add(idArray.getLong(i));
        }
        Set<String> names = new HashSet<>();
        JSONArray nameArray = json.getJSONArray(NAMES);
        for (int i = 0; i < nameArray.length(); i++) {
            names.add(nameArray.getString(i));
        }
        // The constructor copies these local maps and sets again, so they are not kept.
        return new ResultsSnapshot(ConfigSource.fromJson(json.getJSONObject(SOURCE), sdk),
                variablesFromJson(json.getJSONObject(VARIABLES), sdk),
                variablesFromJson(json.getJSONObject(FALLBACK_VARIABLES), sdk),
                experimentIds, ids, names, ExperimentGroup.parseList(json.getJSONArray(GROUPS)));
    }

    /**
     * Keys are kept as given, and each value is written by the variable's own toJson, which
     * variablesFromJson reads back through Constants.parse.
     */
    private static JSONObject variablesToJson(Map<String, NamedVariable> variables) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, NamedVariable> entry : variables.entrySet()) {
            json.put(entry.getKey(), entry.getValue().toJson());
        }
        return json;
    }

    private static Map<String, NamedVariable> variablesFromJson(JSONObject json, SdkContext sdk) throws JSONException {
        Map<String, NamedVariable> variables = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Constants.parse can also produce other kinds, such as SegmentVariable. Only
            // NamedVariable is accepted here, and any other kind fails the whole read with the
            // offending key as the exception message.
            Constants variable = Constants.parse(json.getJSONObject(key), sdk);
            if (!(variable instanceof NamedVariable)) {
                throw new JSONException(key);
            }
            variables.put(key, (NamedVariable) variable);
        }
        return variables;
    }
}
