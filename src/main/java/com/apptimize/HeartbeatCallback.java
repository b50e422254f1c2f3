package com.apptimize;

import org.json.JSONObject;

/** Keeps the RealtimeClient's open link alive by sending an empty message on each beat. */
class HeartbeatCallback implements Runnable {
    final RealtimeClient client;

    HeartbeatCallback(RealtimeClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        if (client.isConnected()) {
            client.send(new JSONObject());
        }
    }
}
