package com.apptimize;

/** A bound property could not be read or written. */
public class BindingException extends Exception {

    public BindingException(String property, Throwable cause) {
        super(property, cause);
    }
}
