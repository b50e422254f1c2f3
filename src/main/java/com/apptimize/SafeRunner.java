package com.apptimize;

/** Runs a task at once; what it throws is logged under the caller's tag instead of escaping. */
public class SafeRunner {

    // opaque switch, left at its default
    public static boolean enabled;

    public static void runGuarded(String tag, Runnable task, String label) {
        try {
            task.run();
        } catch (Throwable t) {
            Logger.error(tag, label, t);
        }
    }

    public static void runSafely(String tag, Runnable task) {
        runGuarded(tag, task, task.getClass().getName());
    }
}
