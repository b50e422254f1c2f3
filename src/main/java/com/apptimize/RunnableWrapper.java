/*
 * Wraps a runnable for ActivityEventDispatcher so that, when run, it executes through SafeRunner
 * under the dispatcher's tag. It does this via a WrappedRunnableTask that receives this wrapper
 * and its two fields.
 */
package com.apptimize;

class RunnableWrapper
    implements Runnable
{

    RunnableWrapper(ActivityEventDispatcher dispatcher, Runnable runnable)
    {
        this.dispatcher = dispatcher;
        this.runnable = runnable;
    }

    @Override
    public void run()
    {
        SafeRunner.runSafely(ActivityEventDispatcher.TAG, new WrappedRunnableTask(this));
    }

    final Runnable runnable;
    final ActivityEventDispatcher dispatcher;
}
