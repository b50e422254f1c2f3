package com.apptimize;

import android.os.HandlerThread;

/** The thread whose looper handles the messages exchanged with the SDK's service. */
class IpcHandler extends HandlerThread {
    private static IpcHandler instance;

    private IpcHandler() {
        super(IpcHandler.class.getSimpleName());
    }

    static synchronized IpcHandler getInstance() {
        if (instance == null) {
            instance = new IpcHandler();
            instance.start();
        }
        return instance;
    }
}
