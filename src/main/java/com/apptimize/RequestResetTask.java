package com.apptimize;

import android.os.Message;

/** Sends a reset request to the service. */
class RequestResetTask extends MessageRunnable {

    RequestResetTask(PollingMessengerClient client, Message message) {
        super(client, message);
    }
}
