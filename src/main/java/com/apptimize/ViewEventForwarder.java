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
        FragmentTracker.access$3000(outer, fragment, activity);
    }

    @Override
    public void onBound(Object fragment)
    {
    }

    @Override
    public void onDetach(Object fragment)
    {
        FragmentTracker.access$3100(outer, fragment);
    }

    @Override
    public void onRelease(Object fragment)
    {
        FragmentTracker.access$3400(outer, fragment);
    }

    @Override
    public void onViewAttached(Object fragment, View view)
    {
        if (view != null)
            FragmentTracker.access$3300(outer, fragment, view, outer.viewRegistry.current().lookup(fragment));
    }

    ViewEventForwarder(FragmentTracker tracker, FragmentTrackerAccess access)
    {
        this(tracker);
    }

    final FragmentTracker outer;
}
