/*
 * Each message arriving on the looper is wrapped in a new MessageDispatcher and run at once on the
 * looper's thread. dispatchToSuper lets other code reach Handler's own handleMessage for a
 * message, bypassing this override.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** ApptimizeService's handler for the messages of its clients; MessageDispatcher handles each. */
class MessageHandler extends Handler {
    final ApptimizeService owner;

    MessageHandler(ApptimizeService owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        new MessageDispatcher(this, msg).run();
    }

    static void dispatchToSuper(MessageHandler handler, Message msg) {
        handler.superHandleMessage(msg);
    }

    private void superHandleMessage(Message msg) {
        super.handleMessage(msg);
    }
}
