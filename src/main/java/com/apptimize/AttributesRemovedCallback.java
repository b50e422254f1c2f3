package com.apptimize;

/** After attributes were removed and targeting refreshed: the same as after they were set. */
class AttributesRemovedCallback extends AttributesSetCallback {
    AttributesRemovedCallback(ExperimentManager manager) {
        super(manager);
    }
}
