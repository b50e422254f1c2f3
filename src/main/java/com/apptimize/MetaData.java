/*
 * Built directly or by fromJson, which reads each section with opt lookups, so a missing
 * conditions, groups, filterData, uploadBatch or recipeIds entry becomes empty while a missing
 * version throws. The constructor wraps the collections as unmodifiable views and walks every
 * rule's tree once to index the experiments attached to variants. getExperiment, getExperiments
 * and getParticipations read that index, and toJson writes the same sections back.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The experiment metadata of a configuration (also what a live preview sends): its version, the conditions it
 * applies under, its experiment groups with their rules, the filter data feature flags are computed from, and
 * the result paths the Uploader posts to. Its variants (ExperimentInfo) are found in the rules' tree.
 */
public class MetaData implements ExecutorContext {
    private final int version;
    private final List<ExpressionRule> conditions;
    private final List<ExperimentGroup> groups;
    private final Map<String, Object> filterData;
    private final List<String> uploadBatch;
    private final Map<Long, Long> recipeIds;
    /**
     * Filled only in the constructor, in rule order and depth-first within each rule (a node
     * before its children), so later lookups need no tree walk.
     */
    private final List<ExperimentInfo> experiments = new ArrayList<>();

    public MetaData(int version, List<ExpressionRule> conditions, List<ExperimentGroup> groups,
                    Map<String, Object> filterData, List<String> uploadBatch, Map<Long, Long> recipeIds) {
        this.version = version;
        // These are read-only views, not copies: a change the caller makes through its own
        // reference still shows here.
        this.conditions = Collections.unmodifiableList(conditions);
        this.groups = Collections.unmodifiableList(groups);
        this.filterData = Collections.unmodifiableMap(filterData);
        this.uploadBatch = Collections.unmodifiableList(uploadBatch);
        this.recipeIds = Collections.unmodifiableMap(recipeIds);
        // getRules rebuilds its list through ExperimentGroup.flattenRules on every call; here it
        // is called once, while the object is built.
        for (Rule rule : getRules()) {
            collectExperiments(rule);
        }
    }

    private void collectExperiments(ConfigNode node) {
        // A variant without an experiment adds nothing, but its children are still walked.
        if (node instanceof Variant && ((Variant) node).getExperiment() != null) {
            experiments.add(((Variant) node).getExperiment());
        }
        for (ConfigNode child : node.getVariants()) {
            collectExperiments(child);
        }
    }

    public static MetaData fromJson(JSONObject json, SdkContext sdk) throws JSONException {
        List<ExpressionRule> conditions = new ArrayList<>();
        JSONArray conditionArray = json.optJSONArray("conditions");
        if (conditionArray != null) {
            for (int i = 0; i < conditionArray.length(); i++) {
                // Each condition element must be an object; otherwise getJSONObject throws
                // JSONException and the whole parse fails.
                conditions.add(ExpressionRule.fromJson(conditionArray.getJSONObject(i), sdk));
            }
        }
        JSONArray groupArray = json.optJSONArray("groups");
        List<ExperimentGroup> groups = groupArray == null ? new ArrayList<ExperimentGroup>() : ExperimentGroup.parseList(groupArray);
        JSONObject filterJson = json.optJSONObject("filterData");
        Map<String, Object> filterData = filterJson == null ? new HashMap<String, Object>() : JsonUtils.<String, Object>toMap(filterJson);
        List<String> uploadBatch = new ArrayList<>();
        JSONArray uploadArray = json.optJSONArray("uploadBatch");
        if (uploadArray != null) {
            for (int i = 0; i < uploadArray.length(); i++) {
                uploadBatch.add(uploadArray.getString(i));
            }
        }
        Map<Long, Long> recipeIds = new HashMap<>();
        JSONObject recipeJson = json.optJSONObject("recipeIds");
        if (recipeJson != null) {
            for (Iterator<String> keys = recipeJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // JSON names are strings, so the keys are parsed back to Long; a non-numeric name
                // throws NumberFormatException rather than JSONException.
                recipeIds.put(Long.valueOf(key), recipeJson.getLong(key));
            }
        }
        // version is read last with getInt, so a missing or non-numeric version fails only after
        // the other sections have been parsed.
        return new MetaData(json.getInt("version"), conditions, groups, filterData, uploadBatch, recipeIds);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("version", version);
        json.put("conditions", ExpressionRule.toJsonArray(conditions));
        json.put("groups", ExperimentGroup.toJsonArray(groups));
        json.put("filterData", JsonUtils.toJsonObject(filterData));
        json.put("uploadBatch", new JSONArray(uploadBatch));
        JSONObject recipeJson = new JSONObject();
        for (Map.Entry<Long, Long> entry : recipeIds.entrySet()) {
            // Reverses the parsing in fromJson: Long keys become decimal names, e.g. 42 becomes
            // "42".
            recipeJson.put(String.valueOf(entry.getKey()), entry.getValue().longValue());
        }
        json.put("recipeIds", recipeJson);
        return json;
    }

    @Override
    public int getVersion() {
        return version;
    }

    public List<ExpressionRule> getConditions() {
        return conditions;
    }

    public List<Rule> getRules() {
        return ExperimentGroup.flattenRules(groups);
    }

    public Map<String, Object> getFilterData() {
        return filterData;
    }

    /** The result paths (under the server's base address) that pending results are posted to. */
    public List<String> getUploadBatch() {
        return uploadBatch;
    }

    public List<ExperimentInfo> getExperiments() {
        // The backing list is never changed after construction, so this read-only view stays
        // stable.
        return Collections.unmodifiableList(experiments);
    }

    public ExperimentInfo getExperiment(long id) {
        // Linear scan in index order, so if two variants carry experiments with the same id the
        // first one found wins; null when none matches.
        for (ExperimentInfo experiment : experiments) {
            if (experiment.getId() == id) {
                return experiment;
            }
        }
        return null;
    }

    /** One participation per variant, with the dashboard recipe it belongs to (if any). */
    public List<Participation> getParticipations() {
        List<Participation> participations = new ArrayList<>();
        for (ExperimentInfo experiment : experiments) {
            // recipeIds.get yields null for an experiment with no recipe entry, and that null goes
            // into the Participation; an experiment attached to several variants yields several
            // participations.
            participations.add(new Participation(recipeIds.get(experiment.getId()), experiment));
        }
        return participations;
    }

    /** Walks the configuration's rules with the visitor. */
    public void accept(AbstractConfigVisitor visitor) {
        // Rules are visited in flattened group order, with one visit call per rule.
        for (Rule rule : getRules()) {
            visitor.visit(rule);
        }
    }
}
