package com.apptimize;

/** Marker argument of TimestampedValue's package-visible constructor. */
class TimestampedValueAccess {
}
