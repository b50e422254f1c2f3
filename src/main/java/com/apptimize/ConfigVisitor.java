package com.apptimize;

/**
 * Visitor of configuration nodes; each accept returns whether to go below the node. Built with a
 * ConfigBuilder it merges the SDK parameters of the variants the PairCollector reports as chosen.
 */
public class ConfigVisitor {
    private final ConfigBuilder builder;
    PairCollector pairCollector;

    protected ConfigVisitor() {
        this(null);
    }

    public ConfigVisitor(ConfigBuilder builder) {
        this.builder = builder;
    }

    public boolean accept(Rule rule) {
        return true;
    }

    public boolean accept(AudienceConfig audienceConfig) {
        return true;
    }

    public boolean accept(Variant variant) {
        if (builder != null && pairCollector != null && pairCollector.get()) {
            builder.merge(variant.getParameters());
        }
        return true;
    }

    /** The experiment variant a Variant node enrols. */
    public boolean accept(ExperimentInfo experiment) {
        return true;
    }
}
