/*
 * Delivers each service reply on the given looper's thread to a MessageHandlerRunnable, which can
 * fall back on Handler's own handling through the static bridge.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Receives the service's replies for a PollingMessengerClient; MessageHandlerRunnable handles each. */
class ReplyHandler extends Handler {
    final PollingMessengerClient handler;

    ReplyHandler(PollingMessengerClient handler, Looper looper) {
        super(looper);
        this.handler = handler;
    }

    @Override
    public void handleMessage(Message msg) {
        new MessageHandlerRunnable(this, msg).run();
    }

    /**
     * Lets the runnable reach the superclass handleMessage, which this class's override would
     * otherwise hide.
     */
    static void callSuperHandleMessage(ReplyHandler dispatcher, Message msg) {
        dispatcher.superHandleMessage(msg);
    }

    private void superHandleMessage(Message msg) {
        super.handleMessage(msg);
    }
}
