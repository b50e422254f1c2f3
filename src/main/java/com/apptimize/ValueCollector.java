package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/** Computes the user's bucket in each audience entered, from the walk's session key (the user id). */
class ValueCollector extends ConfigListener {
    QueryNode queryNode;
    private final List<Integer> buckets = new ArrayList<>();

    @Override
    public void onConfigChanged(ConfigNode node) {
        if (node instanceof AudienceConfig) {
            buckets.add(((AudienceConfig) node).computeBucket(queryNode.sessionKey));
        }
    }

    @Override
    public void onConfigLeft(ConfigNode node) {
        if (node instanceof AudienceConfig) {
            buckets.remove(buckets.size() - 1);
        }
    }

    /** Whether the user's bucket in the enclosing audience falls in the variant's range. */
    boolean selects(Variant variant) {
        if (buckets.isEmpty()) {
            return false;
        }
        Integer bucket = buckets.get(buckets.size() - 1);
        return bucket != null && variant.contains(bucket);
    }
}
