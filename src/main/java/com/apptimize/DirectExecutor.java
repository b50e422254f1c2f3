/*
 * Runs every command at once on the caller's thread; the context is ignored and executeDelayed
 * adds no delay.
 */
package com.apptimize;

public class DirectExecutor implements TaskRunner {

    @Override
    public void execute(ExecutorContext context, Runnable command) {
        command.run();
    }

    @Override
    public void executeDelayed(ExecutorContext context, Runnable command) {
        command.run();
    }

}
