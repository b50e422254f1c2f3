/*
 * Timer task that passes a ResetRunnable bound to itself to SafeRunner.runSafely, under the
 * realtime client's log tag.
 */
package com.apptimize;

import java.util.TimerTask;

class ResetTask extends TimerTask {
    final RealtimeClient realtimeClient;

    ResetTask(RealtimeClient realtimeClient) {
        this.realtimeClient = realtimeClient;
    }

    @Override
    public void run() {
        SafeRunner.runSafely(RealtimeClient.TAG, new ResetRunnable(this));
    }
}
