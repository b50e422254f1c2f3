package com.apptimize;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Evaluates the rules of each node entered against the filter state: a node is disabled when its parent
 * is, when a Rule's conditions do not hold, or when an enabling rule does not hold or a disabling rule
 * holds (VariantProvider; for a Variant also its experiment's rules). Silent: the node has no rules.
 */
class StateWrapper extends ConfigListener {
    final EvalContext filters;
    private final Deque<boolean[]> frames = new ArrayDeque<>();

    StateWrapper(EvalContext filters) {
        this.filters = filters;
    }

    @Override
    public void onConfigChanged(ConfigNode node) {
        boolean disabled = isDisabled();
        boolean silent = true;
        if (node instanceof Rule) {
            Rule rule = (Rule) node;
            silent = rule.getAnyConditions().isEmpty() && rule.getAllConditions().isEmpty();
            disabled |= !(anyHolds(rule.getAnyConditions(), filters) || allHold(rule.getAllConditions(), filters));
        }
        if (node instanceof VariantProvider) {
            silent &= !hasRules((VariantProvider) node);
            disabled |= isOff((VariantProvider) node, filters);
        }
        if (node instanceof Variant && ((Variant) node).getExperiment() != null) {
            ExperimentInfo experiment = ((Variant) node).getExperiment();
            silent &= !hasRules(experiment);
            disabled |= isOff(experiment, filters);
        }
        frames.push(new boolean[]{disabled, silent});
    }

    @Override
    public void onConfigLeft(ConfigNode node) {
        frames.pop();
    }

    public boolean isDisabled() {
        return !frames.isEmpty() && frames.peek()[0];
    }

    public boolean isSilent() {
        return frames.isEmpty() || frames.peek()[1];
    }

    private static boolean hasRules(VariantProvider provider) {
        return !provider.getEnabled().isEmpty() || !provider.getDisabled().isEmpty();
    }

    static boolean isOff(VariantProvider provider, EvalContext filters) {
        return !allHold(provider.getEnabled(), filters) || anyHolds(provider.getDisabled(), filters);
    }

    /** True when one of the rules evaluates to true (unknown counts as not holding). */
    static boolean anyHolds(List<ExpressionRule> rules, EvalContext filters) {
        for (ExpressionRule rule : rules) {
            if (Boolean.TRUE.equals(rule.evaluate(filters))) {
                return true;
            }
        }
        return false;
    }

    /** True when every rule evaluates to true (unknown counts as not holding). */
    static boolean allHold(List<ExpressionRule> rules, EvalContext filters) {
        for (ExpressionRule rule : rules) {
            if (!Boolean.TRUE.equals(rule.evaluate(filters))) {
                return false;
            }
        }
        return true;
    }
}
