package com.apptimize;

/** Counts the variants a walk has entered. */
class CounterVisitor extends ConfigListener {
    private int count;

    @Override
    public void onConfigChanged(ConfigNode node) {
        if (node instanceof Variant) {
            count++;
        }
    }

    int getCount() {
        return count;
    }
}
