package com.apptimize;

/** Opaque switches (left at 0); also the common base of the request types the builders make. */
public class DebugFlags {
    public static int enabled;
    public static int ENABLE_ASSERTS;
}
