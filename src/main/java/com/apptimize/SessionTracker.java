package com.apptimize;

/** Keeps the session settings the last processed configuration produced; targeting reads them. */
public class SessionTracker implements Sampler {
    private volatile Settings settings = Settings.DEFAULT;

    @Override
    public void apply(Settings settings) {
        this.settings = settings;
    }

    public Settings getSettings() {
        return settings;
    }
}
