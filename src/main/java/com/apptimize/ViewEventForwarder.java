package com.apptimize;

import android.app.Activity;
import android.view.View;

class ViewEventForwarder
    implements FragmentLifecycleListener
{

    private ViewEventForwarder(FragmentTracker fragmenttracker)
    {
        outer = fragmenttracker;
    }

    @Override
    public void onAttach(Object obj, Activity activity)
    {
        FragmentTracker.access$3000(outer, obj, activity);
    }

    @Override
    public void onBound(Object obj)
    {
    }

    @Override
    public void onDetach(Object obj)
    {
        FragmentTracker.access$3100(outer, obj);
    }

    @Override
    public void onRelease(Object obj)
    {
        FragmentTracker.access$3400(outer, obj);
    }

    @Override
    public void onViewAttached(Object obj, View view)
    {
        if (view != null)
            FragmentTracker.access$3300(outer, obj, view, outer.viewRegistry.current().lookup(obj));
    }

    /* synthetic */ ViewEventForwarder(FragmentTracker fragmenttracker, FragmentTrackerAccess access)
    {
        this(fragmenttracker);
    }

    final FragmentTracker outer;
}
