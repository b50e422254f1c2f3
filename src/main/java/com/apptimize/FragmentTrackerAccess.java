package com.apptimize;

/** Marker passed as a null last constructor argument to {@link ViewEventForwarder}. */
class FragmentTrackerAccess {
}
