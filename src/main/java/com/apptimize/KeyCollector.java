package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/** Collects the names of experiments that are forced or not disabled for the user. */
class KeyCollector extends ConfigVisitor {
    IdFilter idFilter;
    StateWrapper stateWrapper;
    final Set<String> keys = new HashSet<>();

    @Override
    public boolean accept(ExperimentInfo experiment) {
        if (idFilter.isActive() || !stateWrapper.isDisabled()) {
            keys.add(experiment.getName());
        }
        return true;
    }
}
