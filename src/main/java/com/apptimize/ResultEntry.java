package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** One element of the results message: the recipe, the experiment and variant, and when they were evaluated. */
class ResultEntry extends JSONObject {

    ResultEntry(RealtimeMessenger messenger, Long recipeId, Participation participation, EvalContext context)
            throws JSONException {
        put("recipeId", recipeId);
        ExperimentInfo experiment = participation.getExperiment();
        if (experiment != null) {
            put("experimentId", experiment.getId());
            put("variantId", experiment.getId());
        }
        put("time", context.getTime());
    }
}
