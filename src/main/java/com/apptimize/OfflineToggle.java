/*
 * Switches the SDK into or out of offline mode when run, holding Apptimize.lock throughout so it
 * cannot interleave with other work under that lock. After an early exit that the shared
 * InstanceManager's log call may trigger, it logs the new mode, passes it to the connectivity
 * object or, when there is none, stores it in Apptimize.offline. Finally it tells the core's
 * offline listener, when a core and a listener exist.
 */
package com.apptimize;

final class OfflineToggle implements Runnable {
    private static final String[] lookupStrings;

    static {
        String[] strings = new String[3];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        lookupStrings = strings;
    }

    /**
     * True enters offline mode, false leaves it.
     */
    final boolean offline;

    OfflineToggle(boolean offline) {
        this.offline = offline;
    }

    // Each character is XORed with a rotating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 8;
                    break;
                case 3:
                    key = 1;
                    break;
                default:
                    key = 101;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        int flag = Apptimize.flowFlag;
        synchronized (Apptimize.lock) {
            // A null stateCache skips this check, so the toggle still applies before the
            // InstanceManager exists; a true result from log ends the run with nothing changed.
            if ((Apptimize.stateCache != null) && (Apptimize.stateCache.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, lookupStrings[2]))) {
                return;
            }
            if (this.offline) {
                SdkLog.info(Apptimize.logTag, lookupStrings[0]);
                if (flag != 0)
                    SdkLog.info(Apptimize.logTag, lookupStrings[1]);
            } else {
                SdkLog.info(Apptimize.logTag, lookupStrings[1]);
            }
            // When a connectivity object exists, the mode goes to it rather than only to the
            // static field.
            if (Apptimize.connectivity != null) {
                Apptimize.connectivity.setOffline(this.offline);
                if (flag != 0) {
                    Apptimize.offline = this.offline;
                }
            } else {
                Apptimize.offline = this.offline;
            }
            // The listener is fetched on each run; a null core or listener is skipped silently.
            if (Apptimize.core != null) {
                OfflineListener listener = Apptimize.core.getOfflineListener();
                if (listener != null) {
                    listener.setOfflineMode(this.offline);
                }
            }
        }
    }

}
