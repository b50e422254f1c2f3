/*
 * Acts on each ExperimentInfo that a configuration traversal reaches and fills collections owned
 * by the caller. For every experiment that pairCollector accepts, it records a result, the
 * experiment id, the named variables with their owning experiment, and the groups of segment
 * variables. The constructor does not set counterVisitor or pairCollector, so both must be
 * assigned before the first accept, which dereferences them.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Records the experiment variants the user gets (PairCollector): their results (keeping the earlier result
 * object, and so its metrics, when the same variant stays enrolled), ids, variables and variable owners.
 */
class RuleVisitor extends ConfigVisitor {
    private static final String TAG = RuleVisitor.class.getSimpleName();

    /**
     * previous is only read. results, enrolledIds, variables, variableIds and groups are written
     * into directly, so the caller sees every change.
     */
    private final Map<Long, VariantResult> previous;
    private final Map<Long, VariantResult> results;
    private final Set<Long> enrolledIds;
    private final Map<String, NamedVariable> variables;
    private final Map<String, Long> variableIds;
    private final List<ExperimentGroup> groups;
    private final SdkContext config;
    CounterVisitor counterVisitor;
    PairCollector pairCollector;

    RuleVisitor(Map<Long, VariantResult> previous, Map<Long, VariantResult> results, Set<Long> enrolledIds,
                Map<String, NamedVariable> variables, Map<String, Long> variableIds, List<ExperimentGroup> groups,
                SdkContext config) {
        this.previous = previous;
        this.results = results;
        this.enrolledIds = enrolledIds;
        this.variables = variables;
        this.variableIds = variableIds;
        this.groups = groups;
        this.config = config;
    }

    @Override
    public boolean accept(ExperimentInfo experiment) {
        // An experiment the collector rejects is skipped without recording anything, yet true is
        // still returned, as for an accepted one.
        if (!pairCollector.get()) {
            return true;
        }
        long id = experiment.getId();
        VariantResult earlier = previous.get(id);
        // The earlier result is reused only when the same experiment id still has the same variant
        // key. A different variant, or no earlier result, starts a fresh result with an empty
        // metrics map.
        if (earlier != null && earlier.variant.getKey().equals(experiment.getKey())) {
            results.put(id, earlier);
        } else {
            results.put(id, new VariantResult(experiment, new HashMap<String, Double>()));
        }
        enrolledIds.add(id);
        for (Constants variable : experiment.getVariables()) {
            if (variable instanceof NamedVariable) {
                String name = ((NamedVariable) variable).getName();
                // A later experiment that defines the same variable name replaces the earlier
                // entry and its owner id, so the last one visited wins.
                variables.put(name, (NamedVariable) variable);
                variableIds.put(name, id);
            } else if (variable instanceof SegmentVariable && !groups.contains(((SegmentVariable) variable).getGroup())) {
                groups.add(((SegmentVariable) variable).getGroup());
            }
        }
        Logger.verbose(TAG, experiment.getName() + counterVisitor.getCount());
        return true;
    }
}
