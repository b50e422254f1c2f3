package com.apptimize;

/** The SDK's properties or setup are not usable; start-up stops and logs it. */
public class InitializationException extends RuntimeException {
    public InitializationException(String message) {
        super(message);
    }
}
