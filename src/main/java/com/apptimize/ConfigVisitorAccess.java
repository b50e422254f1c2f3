package com.apptimize;

/** Marker type of a synthetic constructor argument. */
class ConfigVisitorAccess {
}
