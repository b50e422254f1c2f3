/*
 * Holds two process-wide switches in static volatile fields, so a value set on one thread is
 * visible to readers on any other; both are false until set.
 */
package com.apptimize;

/** Switches the app sets through its options at start-up. */
public class FeatureSwitches {
    private static volatile boolean visualChangesEnabled;
    private static volatile boolean thirdPartyEventImportingEnabled;

    public static void setVisualChangesEnabled(boolean enabled) {
        visualChangesEnabled = enabled;
    }

    public static boolean isVisualChangesEnabled() {
        return visualChangesEnabled;
    }

    public static void setThirdPartyEventImportingEnabled(boolean enabled) {
        thirdPartyEventImportingEnabled = enabled;
    }

    public static boolean isThirdPartyEventImportingEnabled() {
        return thirdPartyEventImportingEnabled;
    }
}
