package com.apptimize;

/** Opaque switches, left at their defaults. */
public class FlowFlags {
    public static boolean enabled;
    public static int mode;
}
