package com.apptimize;

/** Told of each node a walk enters. */
abstract class ConfigCallback {
    public abstract void dispatch(ConfigNode node);
}
