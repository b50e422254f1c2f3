package com.apptimize;

/** Passes a callback through each executor of the chain (deferred), then runs it. */
final class CallbackRunner implements Runnable {
    final ExecutorGroup<TaskRunner> group;
    final Runnable callback;
    final ExecutorContext context;

    CallbackRunner(ExecutorGroup<TaskRunner> group, Runnable callback, ExecutorContext context) {
        this.group = group;
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void run() {
        if (group == null) {
            callback.run();
            return;
        }
        group.getExecutor().executeDelayed(context, new CallbackRunner(group.getInput(), callback, context));
    }
}
