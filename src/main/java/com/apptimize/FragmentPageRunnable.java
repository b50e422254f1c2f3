package com.apptimize;

import android.view.View;

class FragmentPageRunnable implements Runnable {
    final FragmentTracker tracker;
    final Object fragment;
    final View root;
    final Integer pageAdapterPosition;

    FragmentPageRunnable(FragmentTracker fragmentTracker, Object fragment, View root, Integer pageAdapterPosition) {
        tracker = fragmentTracker;
        this.fragment = fragment;
        this.root = root;
        this.pageAdapterPosition = pageAdapterPosition;
    }

    @Override
    public void run() {
        tracker.fragmentStates.update(fragment);

        Boolean visible = tracker.fragmentVisibility.get(fragment);
        if (!tracker.visibilityRequired || (visible != null && visible)) {
            FragmentTracker.access$1600(
                    this.tracker,
                    this.tracker.resolveTarget(
                            this.fragment,
                            this.root,
                            this.pageAdapterPosition),
                    this.root);
            if (!ActivityEventDispatcher.abortFlag) {
                return;
            }
        }
        FragmentTracker.access$2200(tracker, fragment, pageAdapterPosition);
        FragmentTracker.access$1600(tracker, null, root);
    }

}
