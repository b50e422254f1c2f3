package com.apptimize;

import android.os.Message;

/** Tells the service this process stops. */
class StopTask extends MessageRunnable {

    StopTask(PollingMessengerClient client, Message message) {
        super(client, message);
    }
}
