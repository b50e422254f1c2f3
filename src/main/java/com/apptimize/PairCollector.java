package com.apptimize;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Decides which variant of each audience the user gets: the forced one when the audience has a forced
 * variant, else the one whose bucket range holds the user's bucket, provided it is not disabled.
 */
class PairCollector extends ConfigListener {
    ValueCollector valueCollector;
    StateWrapper stateWrapper;
    IdFilter idFilter;
    private final Deque<Boolean> forcedAudiences = new ArrayDeque<>();
    private final Deque<Boolean> chosenVariants = new ArrayDeque<>();

    @Override
    public void onConfigChanged(ConfigNode node) {
        if (node instanceof AudienceConfig) {
            boolean forced = false;
            for (ConfigNode child : node.getVariants()) {
                forced |= child instanceof Variant && idFilter.contains((Variant) child);
            }
            forcedAudiences.push(forced);
        } else if (node instanceof Variant) {
            Variant variant = (Variant) node;
            boolean forced = !forcedAudiences.isEmpty() && forcedAudiences.peek();
            chosenVariants.push(forced ? idFilter.contains(variant)
                    : valueCollector.selects(variant) && !stateWrapper.isDisabled());
        }
    }

    @Override
    public void onConfigLeft(ConfigNode node) {
        if (node instanceof AudienceConfig) {
            forcedAudiences.pop();
        } else if (node instanceof Variant) {
            chosenVariants.pop();
        }
    }

    /** Whether the user gets the variant being visited. */
    public boolean get() {
        return !chosenVariants.isEmpty() && chosenVariants.peek();
    }

    @Override
    public boolean allows(ConfigNode node) {
        return !(node instanceof Variant) || get();
    }
}
