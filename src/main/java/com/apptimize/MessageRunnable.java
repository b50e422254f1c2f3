/*
 * Defers sending a Message: when run, it hands the captured message to the client's sendWithRetry
 * on whichever thread executes it.
 */
package com.apptimize;

import android.os.Message;

class MessageRunnable implements Runnable {
    final PollingMessengerClient handler;
    final Message msg;

    MessageRunnable(PollingMessengerClient pollingMessengerClient, Message message) {
        this.handler = pollingMessengerClient;
        this.msg = message;
    }

    @Override
    public void run() {
        this.handler.sendWithRetry(this.msg);
    }

}
