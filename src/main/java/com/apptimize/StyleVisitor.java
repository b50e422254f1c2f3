package com.apptimize;

/**
 * Visitor base with named hooks: a Variant reaches addParameters, whose default hands it on to
 * onSessionStarted, so subclasses may override either name; an ExperimentInfo reaches onRequestLogged.
 */
public class StyleVisitor extends ConfigVisitor {

    @Override
    public boolean accept(Variant variant) {
        return addParameters(variant);
    }

    @Override
    public boolean accept(ExperimentInfo experiment) {
        return onRequestLogged(experiment);
    }

    public boolean addParameters(Variant variant) {
        return onSessionStarted(variant);
    }

    public boolean onSessionStarted(Variant variant) {
        return true;
    }

    public boolean onRequestLogged(ExperimentInfo experiment) {
        return true;
    }

    public boolean visitStyleSheet(StringUtils styleSheet) {
        return true;
    }

    public boolean visitStyleEntry(StyleEntry styleEntry) {
        return true;
    }
}
