package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The RealtimeMessenger's listener on its RealtimeClient: introduces the app when the link opens,
 * queues outgoing messages again when it closes, and routes what arrives.
 */
class Wrapper implements ConnectionListener {
    final RealtimeMessenger messenger;

    Wrapper(RealtimeMessenger messenger, RealtimeMessengerAccess unused) {
        this.messenger = messenger;
    }

    @Override
    public void onConnected() {
        try {
            JSONObject hello = new JSONObject();
            hello.put("apiKey", messenger.apiKey);
            hello.put("appVersion", messenger.appVersion);
            hello.put("userId", messenger.userId);
            messenger.dispatcher.send(hello);
        } catch (JSONException e) {
            RealtimeLog.error(RealtimeMessenger.logTag, "", e);
        }
        messenger.sendVariables();
    }

    @Override
    public void onDisconnected() {
        // until the dashboard starts the next session, messages wait in the queue
        messenger.setStarted(false);
    }

    @Override
    public void onMessage(JSONObject message) {
        messenger.handleMessage(message, messenger.settings);
    }
}
