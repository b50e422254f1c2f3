package com.apptimize;

import java.util.Set;

class ApplyResultsTask implements Runnable {
  final ResultsManager manager;
  final int sequenceNumber;
  final ConfigSource newMetaMetaData;
  final MetaData newMetaData;
  final SyncState previousResults;
  final Set variantsForced;
  final EvalContext filterState;

  ApplyResultsTask(ResultsManager manager, int sequenceNumber, ConfigSource newMetaMetaData, MetaData newMetaData, SyncState previousResults, Set variantsForced, EvalContext filterState) {
    this.manager = manager;
    this.sequenceNumber = sequenceNumber;
    this.newMetaMetaData = newMetaMetaData;
    this.newMetaData = newMetaData;
    this.previousResults = previousResults;
    this.variantsForced = variantsForced;
    this.filterState = filterState;
  }

  @Override
  public void run() {
    ConfigSource current = manager.currentEvent();
    // Skip when a later sequence for this device is already current
    if (!(current != null && current.getContext().getVersion() > sequenceNumber && current.getDeviceId() != null && DeviceIdentity.get().equals(current.getDeviceId()))) {
      manager.activeState.store(newMetaMetaData);

      manager.processEvent(newMetaData, previousResults, newMetaMetaData, variantsForced, filterState.withVersion(sequenceNumber));
    }
  }
}
