package com.apptimize;

/** Marker argument of a synthetic constructor. */
class TimestampedValueAccess {
}
