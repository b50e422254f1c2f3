/*
 * Forwards each activity to handleActivity on the starter of the given SchedulerRunnable, reading
 * starter at call time.
 */
package com.apptimize;

import android.app.Activity;

class NestedActivityCallback implements ActivityListener {
  final SchedulerRunnable tracker;
  
  NestedActivityCallback(final SchedulerRunnable tracker) {
    this.tracker = tracker;
  }
  
  @Override
  public void onActivity(final Activity activity) {
    tracker.starter.handleActivity(activity);
  }
}
