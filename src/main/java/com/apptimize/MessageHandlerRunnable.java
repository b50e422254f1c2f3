/*
 * Runs the handling of one Android Message for a ReplyHandler, choosing the action by msg.what and
 * acting on the handler's fields, its callback and the SDK-wide disable switch. Codes without a
 * case go to the superclass handling through ReplyHandler.callSuperHandleMessage.
 */
package com.apptimize;

import android.os.Message;

class MessageHandlerRunnable implements Runnable
{
    final ReplyHandler dispatcher;
    final Message msg;

    MessageHandlerRunnable(ReplyHandler dispatcher, Message msg) {
        this.dispatcher = dispatcher;
        this.msg = msg;
    }

    @Override
    public void run() {
        boolean debug = ProcessHub.enabled;
        // When ProcessHub.enabled is false each case returns after its own action; when it is
        // true, control continues into every later case down to default.
        switch(msg.what)
        {
        case 1:
            dispatcher.handler.checkRemoteKey(msg);
            if(!debug){
                return;
            }
            //fall through
        case 2:
            dispatcher.handler.reportMismatch(msg);
            if(!debug){
                return;
            }
            //fall through
        case 4:
            dispatcher.handler.flush();
            if(!debug){
                return;
            }
            //fall through
        case 3:
            // A missing callback ends handling here in either mode, so cases 5 and default are not
            // reached.
            if(dispatcher.handler.callback == null){
                return;
            }
            // With arg1 nonzero onSuccess runs; with arg1 zero only onFailure runs.
            if(msg.arg1 != 0){
                dispatcher.handler.callback.onSuccess();
                if(!debug){
                    return;
                }
            }
            dispatcher.handler.callback.onFailure();
            if(!debug){
                return;
            }
            //fall through
        case 5:
            dispatcher.handler.stopped = true;
            Apptimize.disable();
            if(!debug){
                return;
            }
            //fall through
        default:
            ReplyHandler.callSuperHandleMessage(dispatcher, msg);
            return;
        }
    }
}
