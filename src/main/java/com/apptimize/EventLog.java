/*
 * Sends SDK trace lines to Logger at verbose level under one tag, and tracks whether a connection
 * is open; instance reports go out at debug level instead. Each static form joins message and
 * value by plain string concatenation, so the caller supplies any separator.
 */
package com.apptimize;

/**
 * Verbose trail of SDK events (static forms) and, as an instance, the reporter behind
 * SdkContext.getErrorReporter.
 */
public class EventLog {

    static final String TAG = EventLog.class.getSimpleName();

    /**
     * Volatile so that a change made by connectionOpened or connectionClosed on one thread is seen
     * by readers on other threads; each of those methods logs the new value right after setting
     * it.
     */
    static volatile boolean connected;

    public static void log(String message) {
        Logger.verbose(TAG, message);
    }

    public static void log(String message, Object subject) {
        Logger.verbose(TAG, message + subject);
    }

    public static void detail(String message, Object subject) {
        Logger.verbose(TAG, message + subject);
    }

    public static void record(String message) {
        Logger.verbose(TAG, message);
    }

    public static void record(String message, Object value) {
        Logger.verbose(TAG, message + value);
    }

    public static void record(String message, long value) {
        Logger.verbose(TAG, message + value);
    }

    /**
     * format must hold one specifier that accepts a long, e.g. "%d ms" with 5 gives "5 ms"; a
     * specifier of another kind makes String.format throw.
     */
    public static void recordFormatted(String format, long value) {
        Logger.verbose(TAG, String.format(format, value));
    }

    public static void recordItem(String message, Object item) {
        Logger.verbose(TAG, message + item);
    }

    public static void connectionOpened() {
        connected = true;
        Logger.verbose(TAG, String.valueOf(connected));
    }

    public static void connectionClosed() {
        connected = false;
        Logger.verbose(TAG, String.valueOf(connected));
    }

    /** Reports a diagnostic key, with what caused it when there is something. */
    public void report(CoreKeys key, Object detail) {
        Logger.debug(TAG, key + String.valueOf(detail));
    }

    public void report(CoreKeys key) {
        Logger.debug(TAG, key.name());
    }
}
