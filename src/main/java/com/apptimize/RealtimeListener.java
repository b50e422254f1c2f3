package com.apptimize;

import org.json.JSONObject;

/** Receives what the dashboard sends over the live link (RealtimeMessenger.handleMessage). */
public interface RealtimeListener {
    void onRefresh();

    void onAppDataUpdated(JSONObject message);

    void onMetricUpdated(JSONObject message);

    void onOrphanMetric(JSONObject message);

    void onEventRegistered(JSONObject message);

    void onParticipantChanged(JSONObject message);

    void onRemoteParticipantChanged(JSONObject message);
}
