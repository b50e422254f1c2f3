package com.apptimize;

/** Marker passed as a null last constructor argument to {@link ListenerBroadcaster}. */
class ConfigVisitorAccess {
}
