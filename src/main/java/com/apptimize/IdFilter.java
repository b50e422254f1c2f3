package com.apptimize;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

/** Forced variants: tells whether the Variant being visited (or the one above the node) is forced by id. */
class IdFilter extends ConfigListener {
    private final Set<Long> ids;
    private final Deque<Boolean> frames = new ArrayDeque<>();

    IdFilter(Set<Long> ids) {
        this.ids = ids;
    }

    boolean contains(Variant variant) {
        return variant.getExperiment() != null && ids.contains(variant.getExperiment().getId());
    }

    @Override
    public void onConfigChanged(ConfigNode node) {
        frames.push(node instanceof Variant ? contains((Variant) node) : isActive());
    }

    @Override
    public void onConfigLeft(ConfigNode node) {
        frames.pop();
    }

    public boolean isActive() {
        return !frames.isEmpty() && frames.peek();
    }
}
