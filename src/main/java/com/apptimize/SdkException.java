/*
 * Checked exception that carries only a message; serialVersionUID is pinned so serialized forms
 * stay compatible.
 */
package com.apptimize;

public class SdkException
        extends Exception {
    private static final long serialVersionUID = -2067110583615592536L;

    public SdkException(String message) {
        super(message);
    }

}
