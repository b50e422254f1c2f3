/*
 * Runnable that records a named goal with Apptimize.core while holding Apptimize.lock, using log
 * messages decoded once when the class loads. It returns early when Apptimize.restrictions reports
 * the verbose check as restricted. When the core is not set or the goal name is null, it logs an
 * info message instead of recording.
 */
package com.apptimize;

/**
 * Records a goal with the Apptimize core once the library is ready.
 */
final class GoalTrigger implements Runnable {

    final String goalName;

    private final static String[] messages;

    // The strings are stored XOR-encoded
    static {
        String[] encoded = {"", "", ""};
        messages = new String[encoded.length];
        // Each character is XORed with a key picked by its position modulo 5, so the key sequence
        // repeats every five characters; interning lets equal results share one instance.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 7;
                        break;
                    case 1:
                        key = 10;
                        break;
                    case 2:
                        key = 33;
                        break;
                    case 3:
                        key = 90;
                        break;
                    default:
                        key = 113;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            messages[n] = new String(chars).intern();
        }
    }

    GoalTrigger(String goalName) {
        super();
        this.goalName = goalName;
    }

    @Override
    public void run() {
        // Holding the lock keeps the restriction and core checks consistent with the recordGoal
        // call made on that same core.
        synchronized (Apptimize.lock) {

            if (Apptimize.restrictions != null) {
                if (Apptimize.restrictions.isRestricted(ApptimizeOptions.LogLevel.VERBOSE,
                        Apptimize.logTag,
                        messages[2]))
                    return;
            }

            if (Apptimize.core == null) {
                Logger.info(Apptimize.logTag, messages[0]);
                return;
            }
            if (goalName == null) {
                Logger.info(Apptimize.logTag, messages[1]);
            } else {
                Apptimize.core.recordGoal(goalName);
            }

        }
    }
}
