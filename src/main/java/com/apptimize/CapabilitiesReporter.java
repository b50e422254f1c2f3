package com.apptimize;

/** Logs the version of each configuration the SDK processes, then lets the processing go on. */
public class CapabilitiesReporter implements TaskRunner {
    private static final String TAG = CapabilitiesReporter.class.getSimpleName();

    @Override
    public void execute(ExecutorContext context, Runnable command) {
        if (context != null) {
            Logger.verbose(TAG, String.valueOf(context.getVersion()));
        }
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
