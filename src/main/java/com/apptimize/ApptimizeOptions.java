package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** What the app chooses for the SDK at setup: modes, log level, device name, and the SDK's own settings. */
public class ApptimizeOptions {

    /** Setting: base URL of the SDK's HTTP server (configuration, results upload, registration, images). */
    public static final String SERVER_URL = "serverUrl";
    /** Setting: ws:// URL of the dashboard's live link. */
    public static final String REALTIME_URL = "realtimeUrl";
    /** Setting: "true" starts the watchdog that dumps the stacks when the main thread stalls. */
    public static final String WATCHDOG = "watchdog";
    /** Setting: number of images kept in memory; given, the image loader is built. */
    public static final String IMAGE_CACHE_ENTRIES = "imageCacheEntries";

    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARNING, ERROR
    }

    private boolean multiprocessMode = false;
    private LogLevel logLevel = LogLevel.WARNING;
    private boolean visualChanges = true;
    private boolean thirdPartyEventImporting = true;
    private String deviceName = null;
    private final Map<String, String> settings = new HashMap<String, String>();

    public ApptimizeOptions setMultiprocessModeEnabled(boolean enabled) {
        this.multiprocessMode = enabled;
        return this;
    }

    public boolean isMultiprocessModeEnabled() {
        return multiprocessMode;
    }

    public ApptimizeOptions setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public ApptimizeOptions setVisualChangesEnabled(boolean enabled) {
        this.visualChanges = enabled;
        return this;
    }

    public boolean isVisualChangesEnabled() {
        return visualChanges;
    }

    public ApptimizeOptions setThirdPartyEventImportingEnabled(boolean enabled) {
        this.thirdPartyEventImporting = enabled;
        return this;
    }

    public boolean isThirdPartyEventImportingEnabled() {
        return thirdPartyEventImporting;
    }

    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public ApptimizeOptions setSetting(String key, String value) {
        settings.put(key, value);
        return this;
    }

    /** The setting's value, or null when the app gave none. */
    public String getSetting(String key) {
        return settings.get(key);
    }
}
