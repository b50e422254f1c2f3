package com.apptimize;

/** Access marker of FragmentTracker's synthetic constructors. */
class FragmentTrackerAccess {
}
