/*
 * Routes ConfigVisitor's accept calls for variants and experiments to overridable hooks. Every
 * hook returns true by default, so subclasses override only the ones they need.
 */
package com.apptimize;

/** Visitor base with named hooks: a Variant reaches visitVariant, an ExperimentInfo visitExperiment. */
public class StyleVisitor extends ConfigVisitor {

    @Override
    public boolean accept(Variant variant) {
        return visitVariant(variant);
    }

    @Override
    public boolean accept(ExperimentInfo experiment) {
        return visitExperiment(experiment);
    }

    public boolean visitVariant(Variant variant) {
        return true;
    }

    public boolean visitExperiment(ExperimentInfo experiment) {
        return true;
    }

    /**
     * Neither accept override here calls this hook or visitStyleEntry.
     */
    public boolean visitStyleSheet(StringUtils styleSheet) {
        return true;
    }

    public boolean visitStyleEntry(StyleEntry styleEntry) {
        return true;
    }
}
