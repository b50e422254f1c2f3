package com.apptimize;

/** Gives a ListenerNotifier the ExperimentManager whose observers it tells. */
class ListenerHost {
    final ExperimentManager owner;

    ListenerHost(ExperimentManager owner) {
        this.owner = owner;
    }
}
