/*
 * Visits the configuration using groupCollector and stateWrapper, which must be assigned before
 * the walk starts; results go into the maps and list the caller passed in.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * Collects what applies without enrolment: the fallback variables of every experiment variant that is not
 * disabled (the first one seen for a name), and the groups of the nested rules of holding rules' groups.
 */
class GroupRule extends ConfigVisitor {
    private final Map<String, NamedVariable> variables;
    private final Map<String, Long> variableIds;
    private final List<ExperimentGroup> groups;
    private final SdkContext config;
    GroupCollector groupCollector;
    StateWrapper stateWrapper;

    GroupRule(Map<String, NamedVariable> variables, Map<String, Long> variableIds, List<ExperimentGroup> groups,
              SdkContext config) {
        this.variables = variables;
        this.variableIds = variableIds;
        this.groups = groups;
        this.config = config;
    }

    @Override
    public boolean accept(Rule rule) {
        // Adds no groups while the current state is disabled; the result is true in both cases.
        if (!stateWrapper.isDisabled() && rule.getGroup() != null) {
            addNestedGroups(rule.getGroup());
        }
        return true;
    }

    private void addNestedGroups(ExperimentGroup group) {
        for (Rule nested : group.ruleList) {
            // A nested group is taken when it exists, its any-conditions or all-conditions hold
            // against the filters, and the collector has not seen it; checking the collector last
            // records only qualifying groups and keeps recursion from looping on a group reached
            // twice.
            if (nested.getGroup() != null
                    && (StateWrapper.anyHolds(nested.getAnyConditions(), stateWrapper.filters)
                    || StateWrapper.allHold(nested.getAllConditions(), stateWrapper.filters))
                    && groupCollector.collect(nested.getGroup())) {
                groups.add(nested.getGroup());
                addNestedGroups(nested.getGroup());
            }
        }
    }

    @Override
    public boolean accept(ExperimentInfo experiment) {
        if (stateWrapper.isDisabled()) {
            return true;
        }
        for (Constants variable : experiment.getVariables()) {
            if (variable instanceof NamedVariable) {
                String name = ((NamedVariable) variable).getName();
                // First name wins: a later variant with the same variable name replaces neither
                // the value nor its experiment id.
                if (!variables.containsKey(name)) {
                    variables.put(name, (NamedVariable) variable);
                    variableIds.put(name, experiment.getId());
                }
            }
        }
        return true;
    }
}
