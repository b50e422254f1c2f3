package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads a cached results snapshot (ResultsSnapshot.toJson) as stored by its host. */
final class SnapshotFactory {
    private static final String TAG = SnapshotFactory.class.getSimpleName();

    private SnapshotFactory() {
    }

    /** The snapshot the data holds, or null when there is none or it cannot be read (logged). */
    static ResultsSnapshot load(JSONObject data, SdkContext sdk) {
        if (data == null) {
            return null;
        }
        try {
            return ResultsSnapshot.fromJson(data, sdk);
        } catch (JSONException e) {
            Logger.warn(TAG, e.getMessage(), e);
        } catch (SdkException e) {
            Logger.warn(TAG, e.getMessage(), e);
        }
        return null;
    }
}
