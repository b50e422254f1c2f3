/*
 * Runnable that applies one numbered set of results to a ResultsManager. It stores the source as
 * the active state, then calls processEvent with the metadata, the previous results, the forced
 * variants and a filter context stamped with this task's sequence number. It skips both steps when
 * the current state has a higher version and a non-null device id equal to this device's.
 */
package com.apptimize;

import java.util.Set;

class ApplyResultsTask implements Runnable {
  final ResultsManager manager;
  final int sequenceNumber;
  final ConfigSource source;
  final MetaData metaData;
  final SyncState previousResults;
  final Set variantsForced;
  final EvalContext filterState;

  ApplyResultsTask(ResultsManager manager, int sequenceNumber, ConfigSource source, MetaData metaData, SyncState previousResults, Set variantsForced, EvalContext filterState) {
    this.manager = manager;
    this.sequenceNumber = sequenceNumber;
    this.source = source;
    this.metaData = metaData;
    this.previousResults = previousResults;
    this.variantsForced = variantsForced;
    this.filterState = filterState;
  }

  @Override
  public void run() {
    // A null current state always lets the task run; an equal version does not block it, only a
    // strictly greater one does.
    ConfigSource current = manager.currentState();
    // Skip when a later sequence for this device is already current
    if (!(current != null && current.getContext().getVersion() > sequenceNumber && current.getDeviceId() != null && DeviceIdentity.getDeviceId().equals(current.getDeviceId()))) {
      manager.activeState.store(source);

      manager.processEvent(metaData, previousResults, source, variantsForced, filterState.withVersion(sequenceNumber));
    }
  }
}
