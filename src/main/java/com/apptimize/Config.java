package com.apptimize;

/** Debug switches: thread assertions and property tracing, off by default. */
public class Config {
    public static boolean strictMode;
    public static boolean tracingEnabled;
}
