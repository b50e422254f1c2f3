package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Runs the realtime heartbeat at a fixed delay on the given scheduler, from the moment it is made. */
class PollScheduler {
    static final long PERIOD_MS = 30000;

    final ScheduledFuture<?> future;

    PollScheduler(ScheduledExecutorService scheduler, HeartbeatCallback callback) {
        future = scheduler.scheduleWithFixedDelay(callback, PERIOD_MS, PERIOD_MS, TimeUnit.MILLISECONDS);
    }
}
