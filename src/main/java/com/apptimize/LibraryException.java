/*
 * Checked exception that carries only a message, passed to Exception.
 */
package com.apptimize;

public class LibraryException extends Exception {
    public LibraryException(String message) {
        super(message);
    }
}
