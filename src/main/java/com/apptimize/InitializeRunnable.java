/*
 * Performs SDK start-up under Apptimize.lock, so concurrent runs are serialized and only a run
 * that reaches the end of the checks sets Apptimize.initialized. A run prepares optional
 * multiprocess storage, creates the shared InstanceManager if absent, applies the log level and
 * checks the process. It then marks the SDK initialized and, between sessionManager.begin and end,
 * applies feature switches, loads and validates properties, calls setupInternal and tracks a
 * startup event, using the options, context and app key captured at construction.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.util.Properties;

final  class InitializeRunnable implements Runnable {
    private static final String[] lookupStrings;

    static {
        String[] strings = new String[5];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        lookupStrings = strings;
    }

    final ApptimizeOptions options;
    final Context context;
    final String appKey;

    InitializeRunnable(ApptimizeOptions options, Context context, String appKey) {
        this.options = options;
        this.context = context;
        this.appKey = appKey;
    }

    // Each character is XORed with a rotating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 107;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        synchronized (Apptimize.lock) {
            // A later run only logs a warning and changes nothing.
            if (Apptimize.initialized) {
                SdkLog.warn(Apptimize.logTag, lookupStrings[2]);
            } else {
                if (this.options.isMultiprocessModeEnabled()) {
                    PreferenceStore.getInstance().init(this.context);
                }
                boolean mainProcess = ConnectivityUtils.isMainProcess(this.context);
                // Created at most once and kept even when this run returns early below.
                if (Apptimize.stateCache == null) {
                    Apptimize.stateCache = new InstanceManager(this.context, Apptimize.sessionManager, this.options.isMultiprocessModeEnabled(), mainProcess);
                }
                // A true result from log ends the run before initialized is set, so a later run
                // can try again.
                if (Apptimize.stateCache.log(ApptimizeOptions.LogLevel.INFO, Apptimize.logTag, lookupStrings[1])) {
                    return;
                }
                SdkLog.setLogLevel(this.options.getLogLevel());
                // Outside multiprocess mode only the main process goes on.
                processCheck:
                {
                    if (this.options.isMultiprocessModeEnabled()) {
                        Apptimize.sessionManager.multiprocessSupport().attach(this.context);
                        if (Apptimize.flowFlag == 0) {
                            break processCheck;
                        }
                    }
                    // A non-main process is refused with an error log and initialization is not
                    // marked done.
                    if (!mainProcess) {
                        SdkLog.error(Apptimize.logTag, lookupStrings[3]);
                        return;
                    }
                }
                Log.i(Apptimize.logTag, lookupStrings[0] + DeviceIdentity.getDeviceId());
                // Set before setup runs, so a setup that fails below still leaves the SDK marked
                // initialized and later runs only warn.
                Apptimize.initialized = true;
                // Paired with end in the finally block, so end runs even when setup throws.
                Apptimize.sessionManager.begin();
                try {
                    FeatureSwitches.setVisualChangesEnabled(this.options.isVisualChangesEnabled());
                    FeatureSwitches.setThirdPartyEventImportingEnabled(this.options.isThirdPartyEventImportingEnabled());
                    if (Apptimize.stateCache != null) {
                        Properties properties = Apptimize.loadProperties(this.context);
                        // If validation throws, nothing after it in the try runs, so no property
                        // is applied and setupInternal is skipped.
                        PropertiesUtils.validateProperties(properties);
                        // Receives the application context, not the context passed in.
                        Apptimize.applyEarlyProperties(this.context.getApplicationContext(), properties);
                        Apptimize.setupInternal(this.context.getApplicationContext(), this.appKey, ConnectivityUtils.createConfig(this.context), this.options, properties);
                        Apptimize.trackStartEvent(this.options, EventType.STARTUP);
                    }
                } catch (InitializationException initializationException) {
                    Log.e(Apptimize.logTag, lookupStrings[4], initializationException);
                } finally {
                    Apptimize.sessionManager.end();
                }
            }
        }
    }

}
