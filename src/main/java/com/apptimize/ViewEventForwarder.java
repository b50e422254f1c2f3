/*
 * Relays fragment lifecycle callbacks to a FragmentTracker. Attach, detach and release pass
 * straight through, and onBound does nothing. A view attachment posts a page update that carries
 * the fragment's entry from the tracker's current page registry.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

class ViewEventForwarder
    implements FragmentLifecycleListener
{

    private ViewEventForwarder(FragmentTracker tracker)
    {
        this.tracker = tracker;
    }

    @Override
    public void onAttach(Object fragment, Activity activity)
    {
        tracker.attach(fragment, activity);
    }

    @Override
    public void onBound(Object fragment)
    {
    }

    @Override
    public void onDetach(Object fragment)
    {
        tracker.detach(fragment);
    }

    @Override
    public void onRelease(Object fragment)
    {
        tracker.release(fragment);
    }

    @Override
    public void onViewAttached(Object fragment, View view)
    {
        // Null views are ignored, so no registry lookup or page update happens.
        if (view != null)
            tracker.postPageUpdate(fragment, view, tracker.pageRegistry.current().lookup(fragment));
    }

    ViewEventForwarder(FragmentTracker tracker, FragmentTrackerAccess access)
    {
        // Ignores the access argument and delegates to the private constructor.
        this(tracker);
    }

    final FragmentTracker tracker;
}
