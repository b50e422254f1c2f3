package com.apptimize;

/** Tells the other processes the StateSyncer's new checksum after its state was flushed. */
class StateListener implements EventDispatcher.Listener {
    final StateSyncer syncer;
    final SdkContext context;

    StateListener(StateSyncer syncer, SdkContext context) {
        this.syncer = syncer;
        this.context = context;
    }

    @Override
    public void onEvent(SdkHost host, SdkContext sdk) {
        syncer.upload();
    }
}
