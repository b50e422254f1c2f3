/*
 * Recomputes every feature flag from scratch on each update and swaps the whole map in at the end,
 * so readers holding the same lock see either the old set or the new one. Both getters return
 * copies.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The feature flags: the configuration's filter data maps each flag name to a rule; a flag is on when its rule
 * holds for the current context.
 */
public class FeatureFlagStore implements FilterSet {
    private static final String TAG = FeatureFlagStore.class.getSimpleName();

    private final SdkContext sdk;
    private Map<String, Boolean> flags = new HashMap<>();

    public FeatureFlagStore(SdkContext sdk) {
        this.sdk = sdk;
    }

    @Override
    public synchronized void update(Map<String, Object> filterData, EvalContext context) {
        Map<String, Boolean> next = new HashMap<>();
        for (Map.Entry<String, Object> entry : filterData.entrySet()) {
            // Entries whose value is not a map carry no rule and are left out, so such a flag is
            // absent rather than false.
            if (!(entry.getValue() instanceof Map)) {
                continue;
            }
            try {
                JSONObject rule = JsonUtils.toJsonObject((Map<?, ?>) entry.getValue());
                Boolean on = ExpressionRule.fromJson(rule, sdk).evaluate(context);
                // A rule that evaluates to null counts as off.
                next.put(entry.getKey(), on != null && on);
            } catch (JSONException e) {
                // A malformed rule is logged and its flag left out, without stopping the remaining
                // entries.
                Logger.warn(TAG, entry.getKey(), e);
            }
        }
        flags = next;
    }

    @Override
    public synchronized Map<String, Boolean> getValues() {
        return new HashMap<>(flags);
    }

    public synchronized Map<String, Boolean> getFlags() {
        return new HashMap<>(flags);
    }
}
