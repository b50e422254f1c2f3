package com.apptimize;

/** The kind of operand an ExpressionRule's operator takes. */
public enum ValueType {
    SINGLE,
    LIST,
    SET,
    MAP,
    GROUP,
    PRESENCE,
    UNKNOWN
}
