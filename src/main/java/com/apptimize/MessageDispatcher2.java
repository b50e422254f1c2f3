package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Receives the service's replies for a PollingMessengerClient; MessageHandlerRunnable handles each. */
class MessageDispatcher2 extends Handler {
    final PollingMessengerClient handler;

    MessageDispatcher2(PollingMessengerClient handler, Looper looper) {
        super(looper);
        this.handler = handler;
    }

    @Override
    public void handleMessage(Message msg) {
        new MessageHandlerRunnable(this, msg).run();
    }

    static void callSuperHandleMessage(MessageDispatcher2 dispatcher, Message msg) {
        dispatcher.superHandleMessage(msg);
    }

    private void superHandleMessage(Message msg) {
        super.handleMessage(msg);
    }
}
