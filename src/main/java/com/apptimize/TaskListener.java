/*
 * Serialises the StateSyncer's state to JSON and writes it to the host under
 * EventDispatcher.STATE_KEY each time an event arrives.
 */
package com.apptimize;

import org.json.JSONException;

/** Keeps the StateSyncer's state in the host's storage. */
class TaskListener implements EventDispatcher.Listener {
    private static final String TAG = TaskListener.class.getSimpleName();

    final StateSyncer syncer;
    final SdkContext context;

    TaskListener(StateSyncer syncer, SdkContext context) {
        this.syncer = syncer;
        this.context = context;
    }

    @Override
    public void onEvent(SdkHost host, SdkContext sdk) {
        try {
            host.write(EventDispatcher.STATE_KEY, syncer.getState().toJson().toString());
        } catch (JSONException e) {
            Logger.warn(TAG, EventDispatcher.STATE_KEY, e);
            context.getErrorReporter().report(CoreKeys.JSON_ERROR, e);
        }
    }
}
