package com.apptimize;

import android.os.Message;

/** Sends a recorded metric to the service. */
class RecordMetricTask extends MessageRunnable {

    RecordMetricTask(PollingMessengerClient client, Message message) {
        super(client, message);
    }
}
