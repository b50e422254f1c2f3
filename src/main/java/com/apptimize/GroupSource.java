/*
 * Reads a group-typed source whose experiments array gives name, id and groups for each
 * experiment, and writes the same shape back, so a toJson result parses again with fromJson.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A configured set of experiments whose groups become segment variables. */
public class GroupSource extends ExperimentSource {
    static final String TYPE_NAME = "group";
    private static final String EXPERIMENTS = "experiments";
    private static final String NAME = "name";
    private static final String GROUPS = "groups";

    private final List<Experiment> experiments;

    GroupSource(long id, List<Experiment> experiments) {
        super(id);
        // Wrapped read-only; getExperiments hands out this view.
        this.experiments = Collections.unmodifiableList(experiments);
    }

    static GroupSource fromJson(long id, JSONObject json) throws JSONException {
        List<Experiment> experiments = new ArrayList<>();
        // experiments is required here, and each entry must have name, id and groups, or the whole
        // source fails to parse.
        JSONArray array = json.getJSONArray(EXPERIMENTS);
        for (int i = 0; i < array.length(); i++) {
            JSONObject experiment = array.getJSONObject(i);
            // Each experiment's id uses the same id key as the source itself, inside the
            // experiment's own object.
            experiments.add(new Experiment(experiment.getString(NAME), experiment.getLong(ID),
                    ExperimentGroup.parseList(experiment.getJSONArray(GROUPS))));
        }
        return new GroupSource(id, experiments);
    }

    public List<Experiment> getExperiments() {
        return experiments;
    }

    @Override
    void writeValue(JSONObject json) throws JSONException {
        json.put(TYPE, TYPE_NAME);
        JSONArray array = new JSONArray();
        for (Experiment experiment : experiments) {
            JSONObject item = new JSONObject();
            item.put(NAME, experiment.name);
            item.put(ID, experiment.id);
            item.put(GROUPS, experiment.groupSet.toJson());
            array.put(item);
        }
        json.put(EXPERIMENTS, array);
    }
}
