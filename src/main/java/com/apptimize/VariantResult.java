/*
 * Pairs an ExperimentInfo with running per-name metric totals, and serialises both to JSON and
 * back. Metrics keeps a sum and a sample count per name, and every method on it is synchronized on
 * the Metrics instance. toJson reads through snapshot copies, so serialising never iterates the
 * live maps.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** An enrolled variant together with the metrics recorded for it since, kept until they are uploaded. */
public class VariantResult {
    final ExperimentInfo variant;
    final Metrics metric;

    public VariantResult(ExperimentInfo variant, Map<String, Double> details) {
        this.variant = variant;
        // Initial details seed only the sums, and their counts start absent.
        this.metric = new Metrics(details);
    }

    /** Drops what was recorded for the variant so far. */
    synchronized void dispose() {
        // Clears both the sums and the counts.
        metric.clear();
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("variant", variant.toJson());
        json.put("values", JsonUtils.toJsonObject(metric.snapshotValues()));
        json.put("counts", JsonUtils.toJsonObject(metric.snapshotCounts()));
        return json;
    }

    static VariantResult fromJson(JSONObject json, SdkContext sdk) throws JSONException {
        // Built with null details, so the metrics start empty before the stored ones are copied
        // in.
        VariantResult result = new VariantResult(ExperimentInfo.fromJson(json.getJSONObject("variant"), sdk), null);
        JSONObject values = json.getJSONObject("values");
        JSONObject counts = json.getJSONObject("counts");
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Keys come only from "values". A count missing for a key becomes 0, and counts with
            // no matching value are dropped.
            result.metric.values.put(key, values.getDouble(key));
            result.metric.counts.put(key, counts.optInt(key, 0));
        }
        return result;
    }

    @Override
    public String toString() {
        return variant.getKey() + metric.snapshotValues();
    }

    /** Totals per metric name: the sum of the recorded values and how many were recorded. */
    static final class Metrics {
        private final Map<String, Double> values = new HashMap<>();
        private final Map<String, Integer> counts = new HashMap<>();

        Metrics(Map<String, Double> initial) {
            if (initial != null) {
                values.putAll(initial);
            }
        }

        /** A new sample of the metric. */
        synchronized void record(String name, double value) {
            Double sum = values.get(name);
            // For example, record("load", 2.0) then record("load", 3.0) leaves a sum of 5.0 and a
            // count of 2.
            values.put(name, sum == null ? value : sum + value);
            Integer count = counts.get(name);
            counts.put(name, count == null ? 1 : count + 1);
        }

        /** Changes the metric's total without counting a sample. */
        synchronized void adjust(String name, double delta) {
            Double sum = values.get(name);
            // After that, adjust("load", -1.0) gives 4.0 with the count still 2, and a name never
            // recorded gets a sum but no count.
            values.put(name, sum == null ? delta : sum + delta);
        }

        synchronized void clear() {
            values.clear();
            counts.clear();
        }

        synchronized Map<String, Double> snapshotValues() {
            return new HashMap<>(values);
        }

        synchronized Map<String, Integer> snapshotCounts() {
            return new HashMap<>(counts);
        }
    }
}
