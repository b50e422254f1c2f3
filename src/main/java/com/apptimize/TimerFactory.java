package com.apptimize;

import java.util.Timer;

/** Makes the timers the SDK schedules on: daemon java.util.Timers and the realtime heartbeat. */
public class TimerFactory {

    public Timer newTimer() {
        return new Timer(true);
    }

    public PollScheduler createPollScheduler(HeartbeatCallback callback) {
        return new PollScheduler(TaskExecutor.scheduler, callback);
    }
}
