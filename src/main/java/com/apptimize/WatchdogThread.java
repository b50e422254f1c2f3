package com.apptimize;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts a tick to the main thread every interval; when the tick has not run by the next check
 * the main thread is stalled, and a stack dump of all threads is reported once per stall.
 */
class WatchdogThread extends Thread {
    final AnrWatchdog watchdog;
    private final int intervalMs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ticked;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            ticked = true;
        }
    };

    WatchdogThread(AnrWatchdog watchdog, int intervalMs, WatchdogThreadAccess marker) {
        this.watchdog = watchdog;
        this.intervalMs = intervalMs;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                ticked = false;
                mainHandler.post(tick);
                Thread.sleep(intervalMs);
                if (!ticked) {
                    String dump = AnrWatchdog.buildThreadDump(this);
                    Logger.error(AnrWatchdog.tag, dump);
                    AnrWatchdog.reporter.getErrorReporter().report(CoreKeys.ERROR, dump);
                    // watch again once the main thread has recovered
                    while (!ticked) {
                        Thread.sleep(intervalMs);
                    }
                }
            }
        } catch (InterruptedException e) {
            // stopped by the watchdog
        }
    }
}
