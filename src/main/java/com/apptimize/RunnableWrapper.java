package com.apptimize;

class RunnableWrapper
    implements Runnable
{

    RunnableWrapper(ActivityEventDispatcher activityeventdispatcher, Runnable runnable)
    {
        outer = activityeventdispatcher;
        this.runnable = runnable;
    }

    @Override
    public void run()
    {
        DebugFlags3.runSafely(ActivityEventDispatcher.TAG, new WrappedRunnableTask(this));
    }

    final Runnable runnable;
    final ActivityEventDispatcher outer;
}
