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

    public static void proteus(String tag, String message) { print(Log.VERBOSE, tag, message, null); }
    public static void methodDebug(String tag, String message) { print(Log.VERBOSE, tag, message, null); }
    public static void trace(String tag, String message) { print(Log.VERBOSE, tag, message, null); }
    public static void verbose(String tag, String message) { print(Log.VERBOSE, tag, message, null); }
    public static void verbose(String tag, String message, Throwable cause) { print(Log.VERBOSE, tag, message, cause); }

    public static void debug(String tag, String message) { print(Log.DEBUG, tag, message, null); }
    public static void logDebug(String tag, String message) { print(Log.DEBUG, tag, message, null); }
    public static void debugWithCause(String tag, String message, Throwable cause) { print(Log.DEBUG, tag, message, cause); }

    public static void info(String tag, String message) { print(Log.INFO, tag, message, null); }
    public static void logInfo(String tag, String message) { print(Log.INFO, tag, message, null); }
    public static void log(String tag, String message) { print(Log.INFO, tag, message, null); }
    public static void notice(String tag, String message) { print(Log.INFO, tag, message, null); }

    public static void warn(String tag, String message) { print(Log.WARN, tag, message, null); }
    public static void warn(String tag, String message, Throwable cause) { print(Log.WARN, tag, message, cause); }
    public static void logWarning(String tag, String message) { print(Log.WARN, tag, message, null); }
    public static void warnWithCause(String tag, String message, Throwable cause) { print(Log.WARN, tag, message, cause); }
    public static void warnWithException(String tag, String message, Throwable cause) { print(Log.WARN, tag, message, cause); }
    public static void developerWarning(String tag, String message) { print(Log.WARN, tag, message, null); }
    public static void userError(String tag, String message) { print(Log.WARN, tag, message, null); }
    public static void alert(String tag, String message) { print(Log.WARN, tag, message, null); }

    public static void error(String tag, String message) { print(Log.ERROR, tag, message, null); }
    public static void error(String tag, String message, Throwable cause) { print(Log.ERROR, tag, message, cause); }
    public static void errorWithCause(String tag, String message, Throwable cause) { print(Log.ERROR, tag, message, cause); }
    public static void errorWithException(String tag, String message, Throwable cause) { print(Log.ERROR, tag, message, cause); }
    public static void exception(String tag, String message, Throwable cause) { print(Log.ERROR, tag, message, cause); }
    public static void logError(String tag, String message, Throwable cause) { print(Log.ERROR, tag, message, cause); }
    public static void logException(String tag, String message, Throwable cause) { print(Log.ERROR, tag, message, cause); }
    public static void fault(String tag, String message, Throwable cause) { print(Log.ERROR, tag, message, cause); }
    public static void severe(String tag, String message, Throwable cause) { print(Log.ERROR, tag, message, cause); }
    public static void critical(String tag, String message) { print(Log.ERROR, tag, message, null); }
}
