package com.apptimize;

import android.app.Activity;
import android.os.Looper;

import java.util.Map;
import java.util.TreeMap;

class AnrWatchdog implements ActivityListener {
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * Static, so code holding no AnrWatchdog instance can reach it; each new AnrWatchdog
     * overwrites it.
     */
    static SdkContext reporter;

    static final String tag = AnrWatchdog.class.getSimpleName();

    private WatchdogThread watchdog = null;

    public AnrWatchdog(SdkContext sdkContext, ActivityTracker tracker) {
        Logger.debug(tag, STRINGS[2]);
        AnrWatchdog.reporter = sdkContext;

        tracker.addListener(this);
        // Starts at once only if the tracker already reports foreground; otherwise the first
        // onActivity call starts the thread.
        if (!tracker.isInBackground()) {
            startWatchdog();
        }
    }

    @Override
    public void onBackground() {
        stopWatchdog();
    }

    @Override
    public void onActivity(Activity activity) {
        startWatchdog();
    }

    private void startWatchdog() {
        // The null check makes repeated onActivity calls harmless, so a second thread is never
        // started while one is running.
        if (watchdog == null) {

            Logger.debug(tag, STRINGS[4]);

            watchdog = new WatchdogThread(this, 5000, null);

            watchdog.setName(STRINGS[3]);
            watchdog.start();
        }
    }

    private void stopWatchdog() {
        if (watchdog != null) {
            Logger.debug(tag, STRINGS[0]);

            watchdog.interrupt();
            // Clearing the field lets the next startWatchdog create a fresh thread, since a Java
            // Thread can't be started twice.
            watchdog = null;
        }
    }

    static String buildThreadDump(Thread anrThread) {

        Thread mainThread = Looper.getMainLooper().getThread();

        // make sure the main thread is part of the dump
        Map<Thread, StackTraceElement[]> dump = Thread.getAllStackTraces();
        // Adds the main thread's own stack when the snapshot map lacks it, so the dump always
        // covers the main thread.
        if (!dump.containsKey(mainThread)) {
            dump.put(mainThread, mainThread.getStackTrace());
        }

        // sort the threads of the dump
        TreeMap<Thread, StackTraceElement[]> sorted = new TreeMap<>(new ThreadComparator());
        for (Map.Entry<Thread, StackTraceElement[]> entry: dump.entrySet()) {
            // Drops the thread passed in, and any entry whose trace is null or empty, before
            // sorting.
            final boolean filtered = entry.getKey() == anrThread ||
                    entry.getValue() == null ||
                    entry.getValue().length <= 0;
            if (!filtered) {
                sorted.put(entry.getKey(), entry.getValue());
            }
        }

        StringBuilder result = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> entry: sorted.entrySet()) {

            final boolean filtered = entry.getValue() == null || entry.getValue().length <= 0;

            if (!filtered) {

                if (entry.getKey() == mainThread) {
                    result.append("");
                }

                result.append(describeThread(entry.getKey()));
                result.append("");

                result.append(formatStackTrace(entry.getValue()));
                result.append("");
            }
        }

        return result.toString();
    }

    /**
     * Gives the prefix literal, then the thread name, a space and its Thread.State, e.g. a thread
     * named worker that is blocked gives worker BLOCKED after the prefix.
     */
    static String describeThread(Thread thread) {
        return "" + thread.getName() + " " + thread.getState();
    }

    /**
     * Puts STRINGS[1] only between frames, which it detects by a non-empty builder: three frames
     * give f1, separator, f2, separator, f3. A null or empty array gives the empty string.
     */
    private static String formatStackTrace(StackTraceElement[] stackTraceElements) {
        if (stackTraceElements != null && stackTraceElements.length != 0) {
            StringBuilder formattedStacktrace = new StringBuilder();
            for (StackTraceElement traceElement : stackTraceElements) {

                if (formattedStacktrace.length() > 0) {
                    formattedStacktrace.append(STRINGS[1]);
                }
                formattedStacktrace.append(traceElement.toString());
            }
            return formattedStacktrace.toString();
        } else {
            return "";
        }
    }

    // strings are stored XOR-ed with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 45;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 78;
                    break;
            }
            // XOR with the same key restores the original character, so one routine both encodes
            // and decodes; i % 5 picks the key, so characters 0, 5, 10 and so on share the first
            // value.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the pooled canonical instance, so equal decoded strings share one
        // object.
        return new String(chars).intern();
    }

}
