package com.apptimize;

import android.util.Log;

/**
 * Static log front used all over the SDK. Every form prints through android.util.Log when its priority
 * reaches the threshold that SdkLog.setLogLevel sets; the Throwable forms add the stack trace.
 */
public class Logger {

    // opaque switches, left at their defaults
    public static boolean enabled;
    public static boolean toggle;
    public static boolean toggled;
    public static boolean traceFlag;

    static volatile int threshold = Log.INFO;

    static void print(int priority, String tag, String message, Throwable cause) {
        if (priority < threshold) {
            return;
        }
        String text = String.valueOf(message);
        if (cause != null) {
            text = text + '\n' + Log.getStackTraceString(cause);
        }
        Log.println(priority, tag, text);
    }

    public static void verbose(String tag, String message) { print(Log.VERBOSE, tag, message, null); }
    public static void verbose(String tag, String message, Throwable cause) { print(Log.VERBOSE, tag, message, cause); }

    public static void debug(String tag, String message) { print(Log.DEBUG, tag, message, null); }
    public static void debug(String tag, String message, Throwable cause) { print(Log.DEBUG, tag, message, cause); }

    public static void info(String tag, String message) { print(Log.INFO, tag, message, null); }

    public static void warn(String tag, String message) { print(Log.WARN, tag, message, null); }
    public static void warn(String tag, String message, Throwable cause) { print(Log.WARN, tag, message, cause); }

    public static void error(String tag, String message) { print(Log.ERROR, tag, message, null); }
    public static void error(String tag, String message, Throwable cause) { print(Log.ERROR, tag, message, cause); }
}
