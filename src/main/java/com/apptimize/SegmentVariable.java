package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A variant's value that is an experiment group (a segment) rather than a named variable. */
public class SegmentVariable extends Constants {
    static final String TYPE_SEGMENT = "segment";
    static final String GROUP = "group";

    private final ExperimentGroup group;

    public SegmentVariable(ExperimentGroup group, PrimaryVariableSet enabledWhen, SecondaryVariableSet disabledWhen) {
        super(enabledWhen, disabledWhen);
        this.group = group;
    }

    public ExperimentGroup getGroup() {
        return group;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = baseJson(TYPE_SEGMENT);
        json.put(GROUP, group.toJson());
        return json;
    }
}
