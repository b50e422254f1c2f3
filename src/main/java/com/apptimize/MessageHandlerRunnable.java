package com.apptimize;

import android.os.Message;

class MessageHandlerRunnable implements Runnable
{
    final MessageDispatcher2 dispatcher;
    final Message msg;

    MessageHandlerRunnable(MessageDispatcher2 dispatcher, Message msg) {
        this.dispatcher = dispatcher;
        this.msg = msg;
    }

    @Override
    public void run() {
        boolean b = DebugFlags2.enabled;
        switch(msg.what)
        {
        case 1:
            dispatcher.handler.scheduleGoalCheck(msg);
            if(!b){
                return;
            }
            //fall through
        case 2:
            dispatcher.handler.reportMismatch(msg);
            if(!b){
                return;
            }
            //fall through
        case 4:
            dispatcher.handler.flush();
            if(!b){
                return;
            }
            //fall through
        case 3:
            if(dispatcher.handler.callback == null){
                return;
            }
            if(msg.arg1 != 0){
                dispatcher.handler.callback.onSuccess();
                if(!b){
                    return;
                }
            }
            dispatcher.handler.callback.onFailure();
            if(!b){
                return;
            }
            //fall through
        case 5:
            dispatcher.handler.stopped = true;
            Apptimize.disable();
            if(!b){
                return;
            }
            //fall through
        default:
            MessageDispatcher2.callSuperHandleMessage(dispatcher, msg);
            return;
        }
    }
}
