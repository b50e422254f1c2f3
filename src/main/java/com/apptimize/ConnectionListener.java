package com.apptimize;

import org.json.JSONObject;

/** Told by the RealtimeClient when its link opens or closes and what arrives on it. */
interface ConnectionListener {
    void onConnected();

    void onDisconnected();

    void onMessage(JSONObject message);
}
