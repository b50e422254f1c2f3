package com.apptimize;

import java.util.Map;

/** A request to build the result of a configured variable: its source, name and metric details. */
public class VariantRequest {
    final ExperimentSource source;
    final String name;
    final Map<String, Double> details;

    public VariantRequest(ExperimentSource source, String name, Map<String, Double> details) {
        this.source = source;
        this.name = name;
        this.details = details;
    }
}
