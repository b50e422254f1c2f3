package com.apptimize;

/** A visitor that treats every node the same way, through accept(ConfigNode); it always goes below. */
public abstract class AbstractConfigNode extends ConfigVisitor {

    public abstract void accept(ConfigNode node);

    @Override
    public boolean accept(Rule rule) {
        accept((ConfigNode) rule);
        return true;
    }

    @Override
    public boolean accept(AudienceConfig audienceConfig) {
        accept((ConfigNode) audienceConfig);
        return true;
    }

    @Override
    public boolean accept(Variant variant) {
        accept((ConfigNode) variant);
        return true;
    }
}
