/*
 * Applies a fragment's page state when run: it updates the tracker's fragment states, then either
 * sets a target resolved from the fragment, root view and adapter position, or records the
 * position and clears the target. The tracker's visibilityRequired flag and its per-fragment
 * visibility map choose which.
 */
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
        // Goes on when visibility isn't required or the fragment is known to be visible; a missing
        // map entry counts as not visible.
        if (!tracker.visibilityRequired || (visible != null && visible)) {
            this.tracker.setTarget(
                    this.tracker.resolveTarget(
                            this.fragment,
                            this.root,
                            this.pageAdapterPosition),
                    this.root);
            if (!ActivityEventDispatcher.abortFlag) {
                return;
            }
        }
        // Not-visible path: the adapter position is recorded and the root's target is set to null.
        tracker.recordPosition(fragment, pageAdapterPosition);
        tracker.setTarget(null, root);
    }

}
