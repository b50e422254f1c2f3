/*
 * Unchecked exception, so it can be thrown without being declared. It can be created bare or
 * wrapping an underlying cause.
 */
package com.apptimize;

public class ApiException extends RuntimeException {
    public ApiException() {
    }

    public ApiException(Throwable cause) {
        super(cause);
    }
}
