package com.apptimize;

import android.os.Message;

class MessageDispatcher implements Runnable {
  final MessageHandler handler;
  final Message msg;

  MessageDispatcher(MessageHandler handler, Message msg) {
    this.handler = handler;
    this.msg = msg;
  }

  @Override
  public void run() {
    boolean debug = ProcessHub.enabled;

    // Each code is handled on its own unless the debug flag is set,
    // in which case handling falls through to all following codes.
    switch (msg.what) {
      case 1:
        handler.owner.handleEvent(msg);
        if (!debug) {
          return;
        }

      case 2:
        handler.owner.handleHandshake(msg);
        if (!debug) {
          return;
        }

      case 3:
        handler.owner.handleMetric(msg);
        if (!debug) {
          return;
        }

      case 4:
        handler.owner.handleSync(msg);
        if (!debug) {
          return;
        }

      case 5:
        handler.owner.handleReset(msg);
        if (!debug) {
          return;
        }

      case 6:
        handler.owner.handleStop();
        if (!debug) {
          return;
        }

      default:
        MessageHandler.dispatchToSuper(handler, msg);
    }
  }
}
