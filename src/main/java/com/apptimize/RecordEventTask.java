package com.apptimize;

import android.os.Message;

/** Sends a recorded event to the service. */
class RecordEventTask extends MessageRunnable {

    RecordEventTask(PollingMessengerClient client, Message message) {
        super(client, message);
    }
}
