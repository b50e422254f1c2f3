package com.apptimize;

import android.app.Activity;
import android.view.View;

class ViewEventForwarder
    implements FragmentLifecycleListener
{

    private ViewEventForwarder(FragmentTracker tracker)
    {
        outer = tracker;
    }

    @Override
    public void onAttach(Object fragment, Activity activity)
    {
        outer.attach(fragment, activity);
    }

    @Override
    public void onBound(Object fragment)
    {
    }

    @Override
    public void onDetach(Object fragment)
    {
        outer.detach(fragment);
    }

    @Override
    public void onRelease(Object fragment)
    {
        outer.release(fragment);
    }

    @Override
    public void onViewAttached(Object fragment, View view)
    {
        if (view != null)
            outer.postPageUpdate(fragment, view, outer.viewRegistry.current().lookup(fragment));
    }

    ViewEventForwarder(FragmentTracker tracker, FragmentTrackerAccess access)
    {
        this(tracker);
    }

    final FragmentTracker outer;
}
