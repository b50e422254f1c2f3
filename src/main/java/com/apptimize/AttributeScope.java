package com.apptimize;

/** The kinds of attributes the SDK keeps: set by the app for the user or the device, resolved from the configuration, or kept by the SDK itself. */
public enum AttributeScope {
    USER,
    DEVICE,
    RESOLVED,
    INTERNAL
}
