package com.apptimize;

import java.util.Set;

class ApplyResultsTask implements Runnable {
  final ResultsManager manager;
  final int sequenceNumber;
  final ConfigSource newMetaMetaData;
  final MetaData newMetaData;
  final PreviousResults previousResults;
  final Set variantsForced;
  final FilterState filterState;

  ApplyResultsTask(ResultsManager manager, int sequenceNumber, ConfigSource newMetaMetaData, MetaData newMetaData, PreviousResults previousResults, Set variantsForced, FilterState filterState) {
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
    if (!(current != null && current.getInfo().getSequenceNumber() > sequenceNumber && current.getDeviceId() != null && DeviceId.get().equals(current.getDeviceId()))) {
      manager.activeState.update(newMetaMetaData);

      manager.execute(newMetaData, previousResults, newMetaMetaData, variantsForced, filterState.forSequence(sequenceNumber));
    }
  }
}
