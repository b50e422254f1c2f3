/*
 * Parses, serialises and queries one bucket range of an audience. fromJson builds the experiment,
 * parameters, both rule sets and the nested audiences (through AudienceConfig.fromJson), and
 * toJson writes them back under the same keys. ValueCollector.selects uses contains() to match the
 * user's bucket. acceptVisitor and getVariants expose this node, its experiment and its nested
 * audiences to a configuration walk.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One allocation of an audience: the users whose bucket falls in [bucketStart, bucketEnd) get it. It may
 * enrol an experiment variant, carry SDK parameters, have rules of its own and nest further audiences.
 */
public class Variant implements ConfigNode, VariantProvider {
    private static final String EXPERIMENT = "experiment";
    private static final String PARAMETERS = "parameters";
    private static final String BUCKET_START = "bucketStart";
    private static final String BUCKET_END = "bucketEnd";
    private static final String AUDIENCES = "audiences";
    /** Buckets are 30-bit (AudienceConfig.computeBucket). */
    static final int BUCKET_COUNT = 1 << 30;

    private final ExperimentInfo experiment;
    private final Settings parameters;
    private final int bucketStart;
    private final int bucketEnd;
    private final PrimaryVariableSet primaryVariables;
    private final SecondaryVariableSet secondaryVariables;
    private final List<AudienceConfig> audiences;

    Variant(ExperimentInfo experiment, Settings parameters, int bucketStart, int bucketEnd,
            PrimaryVariableSet primaryVariables, SecondaryVariableSet secondaryVariables, List<AudienceConfig> audiences) {
        this.experiment = experiment;
        this.parameters = parameters;
        this.bucketStart = bucketStart;
        this.bucketEnd = bucketEnd;
        this.primaryVariables = primaryVariables;
        this.secondaryVariables = secondaryVariables;
        this.audiences = Collections.unmodifiableList(audiences);
    }

    public static Variant fromJson(JSONObject json, SdkContext sdk) throws JSONException {
        JSONObject experimentJson = json.optJSONObject(EXPERIMENT);
        JSONObject parametersJson = json.optJSONObject(PARAMETERS);
        List<AudienceConfig> audiences = new ArrayList<>();
        JSONArray audienceArray = json.optJSONArray(AUDIENCES);
        if (audienceArray != null) {
            for (int i = 0; i < audienceArray.length(); i++) {
                audiences.add(AudienceConfig.fromJson(audienceArray.getJSONObject(i), sdk));
            }
        }
        // Missing bucket keys default to 0 and BUCKET_COUNT, so a variant without them covers
        // every bucket. A missing experiment or parameters object stays null.
        return new Variant(experimentJson == null ? null : ExperimentInfo.fromJson(experimentJson, sdk),
                parametersJson == null ? null : Settings.fromJson(parametersJson),
                json.optInt(BUCKET_START, 0), json.optInt(BUCKET_END, BUCKET_COUNT),
                PrimaryVariableSet.fromJson(json, sdk), SecondaryVariableSet.fromJson(json, sdk), audiences);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (experiment != null) {
            json.put(EXPERIMENT, experiment.toJson());
        }
        if (parameters != null) {
            json.put(PARAMETERS, parameters.toJson());
        }
        json.put(BUCKET_START, bucketStart);
        json.put(BUCKET_END, bucketEnd);
        // The rule sets write their own keys into this same object, matching fromJson, which reads
        // them from the variant's own JSON.
        primaryVariables.writeJson(json);
        secondaryVariables.writeJson(json);
        // An empty audience list writes no key, and fromJson reads a missing key back as an empty
        // list, so the round trip holds.
        if (!audiences.isEmpty()) {
            JSONArray audienceArray = new JSONArray();
            for (AudienceConfig audience : audiences) {
                audienceArray.put(audience.toJson());
            }
            json.put(AUDIENCES, audienceArray);
        }
        return json;
    }

    /** Whether a user in the given bucket gets this variant. */
    public boolean contains(int bucket) {
        // The range is half-open. With start 0 and end 536870912, bucket 536870911 matches and
        // 536870912 does not, so adjacent ranges never overlap.
        return bucket >= bucketStart && bucket < bucketEnd;
    }

    public ExperimentInfo getExperiment() {
        return experiment;
    }

    public Settings getParameters() {
        return parameters;
    }

    @Override
    public List<ExpressionRule> getEnabled() {
        return primaryVariables.getRules();
    }

    @Override
    public List<ExpressionRule> getDisabled() {
        return secondaryVariables.getRules();
    }

    @Override
    public boolean acceptVisitor(ConfigVisitor visitor) {
        // accept(experiment) is evaluated before && goOn, so the experiment is visited even when
        // the visitor declined this node. For example, accept(this) false and accept(experiment)
        // true returns false.
        boolean goOn = visitor.accept(this);
        if (experiment != null) {
            goOn = visitor.accept(experiment) && goOn;
        }
        return goOn;
    }

    @Override
    public List<ConfigNode> getVariants() {
        // A fresh list on each call, so callers can change it without touching the variant.
        return new ArrayList<ConfigNode>(audiences);
    }
}
