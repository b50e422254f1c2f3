/*
 * Forwards each activity passed to onActivity to the tracker given at construction, through its
 * handleActivity method.
 */
package com.apptimize;

import android.app.Activity;

class ActivityCallback implements ActivityListener {
  final ActivityTracker tracker;

  ActivityCallback(ActivityTracker tracker) {
    this.tracker = tracker;
  }

  @Override
  public void onActivity(Activity activity) {
    tracker.handleActivity(activity);
  }
}
