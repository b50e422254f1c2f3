package com.apptimize;

/** Keys of the SDK's own diagnostic reports. */
public enum CoreKeys {
    CONFIG_FOUND,
    CONFIG_STATE,
    ERROR,
    JSON_ERROR,
    MISMATCH,
    SIGNING_CERTIFICATE,
    VARIABLE_MISMATCH
}
