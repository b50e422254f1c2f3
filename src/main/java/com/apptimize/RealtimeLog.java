package com.apptimize;

/** The realtime messenger's log, written through Logger. */
class RealtimeLog {
    // opaque switch, left at its default
    static boolean enabled;

    static void debug(String tag, String message) {
        Logger.debug(tag, message);
    }

    static void info(String tag, String message) {
        Logger.info(tag, message);
    }

    static void warn(String tag, String message) {
        Logger.warn(tag, message);
    }

    static void error(String tag, String message, Exception cause) {
        Logger.error(tag, message, cause);
    }
}
