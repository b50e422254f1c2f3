/*
 * Wraps one style object, which getStyle returns unchanged.
 */
package com.apptimize;

/** A single style. */
class StyleEntry {
    private final Object style;

    StyleEntry(Object style) {
        this.style = style;
    }

    Object getStyle() {
        return style;
    }
}
