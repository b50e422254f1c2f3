package com.apptimize;

/** Runs the processing of new results for the session tracker's chain: at once, or later on a background thread. */
class SessionTrackerListener implements TaskRunner {
    final SessionTracker tracker;

    SessionTrackerListener(SessionTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void execute(ExecutorContext context, Runnable command) {
        command.run();
    }

    @Override
    public void executeDelayed(final ExecutorContext context, final Runnable command) {
        TaskExecutor.backgroundService.submit(new Runnable() {
            @Override
            public void run() {
                execute(context, command);
            }
        });
    }
}
