/*
 * Wraps any throwable as the cause of a new IOException, whose message becomes the cause's
 * toString().
 */
package com.apptimize;

import java.io.IOException;

class IoExceptions {
    public static IOException toIOException(Throwable t) {
        return new IOException(t);
    }
}
