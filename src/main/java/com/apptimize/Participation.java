package com.apptimize;

/** One experiment a pushed payload enrols the device in, with the dashboard recipe it belongs to. */
public class Participation {
    private final Long recipeId;
    private final ExperimentInfo experiment;

    public Participation(Long recipeId, ExperimentInfo experiment) {
        this.recipeId = recipeId;
        this.experiment = experiment;
    }

    /** The dashboard's recipe id, or null when the experiment comes from no recipe. */
    public Long getRecipeId() {
        return recipeId;
    }

    public ExperimentInfo getExperiment() {
        return experiment;
    }
}
