package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/** Facts about a bound view for the editor: id, visibility, enabled, and whether values are pending on it. */
class ViewInfo extends JSONObject {

    static final String ID = "id";
    static final String VISIBILITY = "visibility";
    static final String ENABLED = "enabled";
    static final String PENDING = "pending";

    ViewInfo(ViewBinding binding, View view) {
        try {
            put(ID, view.getId());
            put(VISIBILITY, view.getVisibility());
            put(ENABLED, view.isEnabled());
            put(PENDING, binding.pendingValues.size());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
