package com.apptimize;

/** Takes the SDK settings the last processed configuration produced. */
public interface Sampler {
    void apply(Settings settings);
}
