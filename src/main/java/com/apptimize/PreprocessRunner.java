/*
 * Task that either runs a completion callback directly or submits preprocessing work tied to that
 * callback. With a preprocessor group, it takes the group's executor and input group. It then
 * executes the runnable that ResultsManager.wrapRunnable builds from the metadata, that input and
 * the callback.
 */
package com.apptimize;

/**
 * Runs the preprocessors through their executor, or the completion callback directly when there are none.
 */
final class PreprocessRunner implements Runnable {
    final ExecutorGroup<TaskRunner> preprocessors;
    final Runnable completionCallback;
    final ExecutorContext metaData;

    PreprocessRunner(ExecutorGroup<TaskRunner> preprocessors, Runnable completionCallback, ExecutorContext metaData) {
        this.preprocessors = preprocessors;
        this.completionCallback = completionCallback;
        this.metaData = metaData;
    }

    @Override
    public void run() {
        // With no preprocessors there is nothing to wait for, so the callback runs on the current
        // thread.
        if (preprocessors == null) {
            completionCallback.run();
            if (ClassTokens.debug == 0) {
                return;
            }
        }

        TaskRunner executor = preprocessors.getExecutor();
        ExecutorGroup<TaskRunner> preProcessCallback = preprocessors.getInput();

        // The same metadata is handed both to the executor and to the wrapper.
        executor.execute(metaData, ResultsManager.wrapRunnable(metaData, preProcessCallback,
                completionCallback));
    }
}
