package com.apptimize;

/**
 * State kept along a walk of the configuration tree: told when the walk enters and leaves a node, and
 * asked whether the walk may go into the node it just entered.
 */
abstract class ConfigListener {
    static int guard;

    public abstract void onConfigChanged(ConfigNode node);

    public void onConfigLeft(ConfigNode node) {
    }

    public boolean allows(ConfigNode node) {
        return true;
    }
}
