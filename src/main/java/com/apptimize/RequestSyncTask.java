package com.apptimize;

import android.os.Message;

/** Sends a sync request to the service. */
class RequestSyncTask extends MessageRunnable {

    RequestSyncTask(PollingMessengerClient client, Message message) {
        super(client, message);
    }
}
