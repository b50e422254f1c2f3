package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/** An experiment of a group source: its name, id and the experiment groups it is split into. */
public class Experiment {
    /** Opaque counter stepped only when SdkLog.flowFlag is set (left false). */
    static int flowCounter;

    final GroupSet groupSet;
    final String name;
    final long id;

    public Experiment(String name, long id, List<ExperimentGroup> groups) {
        this.name = name;
        this.id = id;
        this.groupSet = new GroupSet(groups);
    }

    /** The groups of one experiment. */
    static final class GroupSet {
        final List<ExperimentGroup> groups;

        GroupSet(List<ExperimentGroup> groups) {
            this.groups = Collections.unmodifiableList(groups);
        }

        JSONArray toJson() {
            return ExperimentGroup.toJsonArray(groups);
        }
    }
}
