package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/** Tracks the rule a walk is in and the experiment groups already collected in it. */
class GroupCollector extends ConfigListener {
    private final List<Rule> rules = new ArrayList<>();
    private final List<ExperimentGroup> collected = new ArrayList<>();

    @Override
    public void onConfigChanged(ConfigNode node) {
        if (node instanceof Rule) {
            rules.add((Rule) node);
        }
    }

    @Override
    public void onConfigLeft(ConfigNode node) {
        if (node instanceof Rule) {
            rules.remove(rules.size() - 1);
        }
    }

    Rule currentRule() {
        return rules.isEmpty() ? null : rules.get(rules.size() - 1);
    }

    /** Records the group; false when it was collected before. */
    boolean collect(ExperimentGroup group) {
        if (collected.contains(group)) {
            return false;
        }
        collected.add(group);
        return true;
    }
}
