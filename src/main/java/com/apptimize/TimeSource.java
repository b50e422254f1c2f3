package com.apptimize;

/** The time rules are evaluated at, in milliseconds. */
public interface TimeSource {
    long now();
}
