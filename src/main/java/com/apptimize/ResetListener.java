/*
 * Reloads, when its event fires, the sync state saved as JSON in the host's storage and installs
 * it in the StateSyncer.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Restores the StateSyncer's state kept in the host's storage when it starts. */
class ResetListener implements EventDispatcher.Listener {
    private static final String TAG = ResetListener.class.getSimpleName();

    final StateSyncer syncer;

    ResetListener(StateSyncer syncer) {
        this.syncer = syncer;
    }

    @Override
    public void onEvent(SdkHost host, SdkContext context) {
        String kept = host.read(EventDispatcher.STATE_KEY);
        // Nothing saved: the syncer keeps whatever state it already has.
        if (kept == null) {
            return;
        }
        try {
            SyncState state = SyncState.fromJson(new JSONObject(kept), context);
            synchronized (syncer) {
                syncer.state = state;
            }
        } catch (JSONException e) {
            Logger.warn(TAG, EventDispatcher.STATE_KEY, e);
            context.getErrorReporter().report(CoreKeys.JSON_ERROR, e);
        }
    }
}
