/*
 * Tracks per-process opt-out, block and enabled state. The constructor optionally finds the
 * current process name, then loads the primary and secondary configs under names derived from it.
 * It reads a one-shot key from a cache file and records the device id in JSON sets held in
 * preferences. From those sets it fixes the opted-out and blocked flags. After construction,
 * applyConfig can switch the instance to blocked, log prefixes messages only while enabled, and
 * flush sends the loaded config and key state to the error reporter; enabled and blocked are
 * guarded by the instance monitor.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.StrictMode;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstanceManager {
    /**
     * Decoded once at class load; the rest of the class reads entries by fixed index, so the order
     * of the table must not change.
     */
    private static final String[] STRINGS;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        // Decodes each entry in place, so STRINGS always has the same length as the encoded table.
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    private static final String TAG = InstanceManager.class.getSimpleName();

    private final boolean primary;

    private final Context appContext;
    /**
     * Stays empty unless the process lookup succeeds; a non-empty name is appended to the config
     * and cache file names so each process keeps separate files.
     */
    private String processName = "";
    private final boolean optedOut;
    /**
     * primaryConfig is reported once by flush and then cleared.
     */
    TimestampedValue primaryConfig = null;
    TimestampedValue secondaryConfig = null;
    /**
     * Comes from the cache file or is chosen by the constructor's rules; flush reports it while it
     * is non-empty.
     */
    private String cachedKey = null;
    private final File cacheFile;
    private boolean enabled = false;
    private boolean blocked = false;

    // Reverses the XOR masking applied to the string table
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ mask(i));
        }
        // Interning lets equal table entries share one String instance.
        return new String(chars).intern();
    }

    /**
     * Masks repeat with period five, e.g. index 7 gives 7 % 5 = 2 and so 71. Because XOR undoes
     * itself, the same mask both applies and removes the masking.
     */
    private static int mask(int index) {
        switch (index % 5) {
            case 0:
                return 62;
            case 1:
                return 2;
            case 2:
                return 71;
            case 3:
                return 115;
            default:
                return 52;
        }
    }

    public InstanceManager(Context context, SdkContext sdkContext, boolean checkProcess, boolean primary) {
        appContext = context.getApplicationContext();
        this.primary = primary;
        // A secondary instance without a process check skips all file and preference work and
        // starts enabled. cacheFile stays null on this path, so the cache-file methods are only
        // usable on instances built by the other path.
        if (!primary && !checkProcess) {
            cacheFile = null;
            optedOut = false;
            cachedKey = null;
            blocked = false;
            enabled = true;
            return;
        }
        if (checkProcess) {
            // Failures while looking up the process name are ignored
            try {
                int pid = android.os.Process.myPid();
                ActivityManager activityManager = context.getSystemService(ActivityManager.class);
                // If no entry matches the current pid, processName stays empty and the unsuffixed
                // file names are used.
                for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
                    if (processInfo.pid == pid) {
                        processName = processInfo.processName;
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }
        // Must run after the process lookup, because the config names depend on processName.
        primaryConfig = ConfigStore.loadConfig(context, sdkContext, latestConfigName());
        if (primaryConfig != null) {
            Logger.info(TAG, STRINGS[31]+primaryConfig.getDate().getTime()+" "+primaryConfig.getDate()+STRINGS[35]+primaryConfig.getValue());
        }
        secondaryConfig = ConfigStore.loadSecondaryConfig(context, sdkContext, secondaryConfigName());
        if (secondaryConfig != null) {
            Logger.info(TAG, STRINGS[27]+secondaryConfig.getDate().getTime()+" "+secondaryConfig.getDate());
        }

        // Temporarily allows disk reads under StrictMode; finally restores the old policy even if
        // reading throws.
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskReads();
        try {
            cacheFile = new File(context.getCacheDir(), cacheFileName());
            cachedKey = readCache();
        } finally {
            StrictMode.setThreadPolicy(old);
        }

        // A key found in the cache file is recorded by adding the device id to the stored set. The
        // file is then deleted, so the key is consumed only once.
        if(null != cachedKey) {
            persistCurrent();
            cacheFile.delete();
        }
        // If the first element of the split primary value matches a fixed entry, that overrides
        // any cached key and the match is recorded.
        if(primaryConfig != null && primaryConfig.getValue() != null && primaryConfig.getValue().length() > 0) {
            String[] tokens = primaryConfig.getValue().split("");
            if(tokens.length > 0) {
                if (tokens[0].equals(STRINGS[36])) {
                    cachedKey = STRINGS[37];
                    persistCurrent();
                }
            }
        }
        if (cachedKey == null) {
            if (primaryConfig != null && secondaryConfig != null) {
                // The primary config is less than a minute newer than the secondary one
                if (primaryConfig.getDate().getTime() < secondaryConfig.getDate().getTime() + DateUtils.MINUTE_IN_MILLIS) {
                    cachedKey = STRINGS[33];
                    persistCurrent();
                }
            }
        }

        {
            // Membership of this device's id in the stored set decides optedOut for the lifetime
            // of the instance.
            Set<String> optOutIds = readSet(STRINGS[32]);
            optedOut = optOutIds.contains(DeviceIdentity.getDeviceId());
            Logger.info(TAG, STRINGS[29] + optedOut + STRINGS[30] + optOutIds);
        }

        {
            Set<String> blockIds = readSet(STRINGS[34]);
            blocked = blockIds.contains(DeviceIdentity.getDeviceId());
            // enabled takes the same value as blocked here.
            enabled = blocked;
        }
    }

    /**
     * Returns the file's text up to the first delimiter match. It returns null when the file is
     * missing or on any exception, which is logged, and finally closes the Scanner.
     */
    public String readCache() {
        if(!cacheFile.exists()) {
            return null;
        }
        Scanner scan = null;
        try {
            scan = new Scanner(cacheFile, STRINGS[3]);
            return scan.useDelimiter(STRINGS[4]).next();
        } catch (Exception e) {
            Logger.info(TAG, STRINGS[2] + e);
            return null;
        } finally {
            if(null != scan) {
                scan.close();
            }
        }
    }

    /**
     * Reads the set under one key and writes it back under another; because it is a set, a
     * repeated device id is stored only once.
     */
    private void persistCurrent() {
        final String deviceId = DeviceIdentity.getDeviceId();
        Logger.warn(TAG, STRINGS[17]+this.cachedKey);
        Set<String> deviceIds = readSet(STRINGS[18]);
        deviceIds.add(deviceId);
        writeSet(STRINGS[16], new JSONArray(deviceIds).toString());
    }

    /**
     * finally ensures the block check runs even if copying the second set into preferences throws.
     */
    public void applyConfig(JSONObject config) {
        Set<String> optouts = parseSet(config, STRINGS[15]);
        try
        {
            Set<String> oldOptouts = parseSet(config, STRINGS[14]);
            writeSet(STRINGS[13], new JSONArray(oldOptouts).toString());
        }
        finally {
            String myDeviceId = DeviceIdentity.getDeviceId();
            if (optouts.contains(myDeviceId)) {
                boolean nowEnabled = false;
                synchronized (this) {
                    // The callback fires only on a change from not enabled to enabled, so repeated
                    // configs listing this device trigger it once.
                    nowEnabled = !enabled;
                    enabled = true;
                    blocked = true;
                }
                if (nowEnabled) {
                    Apptimize.onDeviceBlocked();
                }
            }
        }
    }

    private String cacheFileName() {
        // Yields prefix plus device id, or prefix plus process name plus device id when the
        // process is known.
        return processName.equals("") ? STRINGS[11] + DeviceIdentity.getDeviceId() :
                STRINGS[12] + processName + "" + DeviceIdentity.getDeviceId();
    }

    private String latestConfigName() {
        return processName.equals("") ? STRINGS[1] : STRINGS[0] + processName;
    }

    private String secondaryConfigName() {
        return processName.equals("") ? STRINGS[6] : STRINGS[5] + processName;
    }

    public synchronized boolean getEnabled() {
        return enabled;
    }

    public String getCachePath(Context context) {
        File cache = ConfigStore.getConfigFile(context, latestConfigName());
        return cache.getAbsolutePath();
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns false without logging while disabled. Blocked instances prefix messages with the
     * device id; otherwise the prefix depends on primary.
     */
    public boolean log(ApptimizeOptions.LogLevel logLevel, String tag, String message) {
        if (getEnabled()) {
            String prefix;
            if (blocked) {
                prefix = STRINGS[23] + DeviceIdentity.getDeviceId() + STRINGS[20];
            } else {
                prefix = primary ? STRINGS[22] : STRINGS[21];
            }
            message = prefix + message;
        } else {
            return false;
        }

        switch (logLevel) {
            case INFO:
                Logger.info(tag, message);
                break;
            case WARNING:
                Logger.warn(tag, message);
                break;
            case ERROR:
                Logger.error(tag, message);
                break;
            case VERBOSE:
                Logger.verbose(tag, message);
                break;
            case DEBUG:
                Logger.debug(tag, message);
                break;
            // Unlisted levels log nothing but still return true.
            default:
                break;
        }

        return true;
    }

    /**
     * Overwrites cacheFile with the encoded text. A failed close returns false from finally, which
     * overrides the earlier true.
     */
    public synchronized boolean writeFile(String behaviour) {
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(cacheFile);
                byte[] bytes = behaviour.getBytes(STRINGS[26]);
                out.write(bytes, 0, bytes.length);
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            } finally {
                if (out != null){
                    try{
                        out.close();
                    } catch (IOException e) {
                        return false;
                    }
                }
            }
        } finally {
            StrictMode.setThreadPolicy(old);
        }
    }

    public synchronized void deleteCache() {
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try {
            cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(old);
        }
    }

    /**
     * True only when the device is neither opted out nor enabled.
     */
    public synchronized boolean isActive() {
        return !optedOut && !enabled;
    }

    /**
     * Returns an empty set when the key is absent. On malformed JSON the error is logged and any
     * elements read before the failure are kept.
     */
    private synchronized Set<String> readSet(String key) {
        Set<String> out = new HashSet<String>();
        String asjson = PreferenceStore.getInstance().getString(appContext, key, null);
        if (null != asjson) {
            try {
                JSONArray vals = new JSONArray(asjson);
                for (int i = 0; i < vals.length(); ++i) {
                    out.add(vals.getString(i));
                }
            } catch (JSONException e) {
                Logger.error(TAG, STRINGS[7], e);
            }
        }
        return out;
    }

    private synchronized void writeSet(String key, String asjson) {
        PreferenceStore.getInstance().putString(appContext, key, asjson);
    }

    /**
     * An absent or non-array key gives an empty set. An element that fails to read is logged and
     * skipped, and the others are kept.
     */
    private static Set<String> parseSet(JSONObject config, String key) {
        Set<String> out = new HashSet<String>();
        JSONArray vals = config.optJSONArray(key);
        if (null != vals) {
            for (int i = 0; i < vals.length(); ++i) {
                try {
                    out.add(vals.getString(i));
                } catch (JSONException e) {
                    Logger.error(TAG, STRINGS[19], e);
                }
            }
        }
        return out;
    }

    public void flush(SdkContext sdkContext) {
        if (null != primaryConfig) {
            Map<String, Object> fragment = new HashMap<String, Object>();
            if (primaryConfig.getValue() != null && primaryConfig.getValue().length() > 0)
                fragment.put(STRINGS[24], primaryConfig.getValue());
            sdkContext.getErrorReporter().report(CoreKeys.CONFIG_FOUND, fragment);
            // Clearing it makes later flush calls skip the config report.
            primaryConfig = null;
        }
        if(null != cachedKey && cachedKey.length() != 0) {
            Map<String, Object> fragment = new HashMap<String, Object>();
            fragment.put(STRINGS[25], cachedKey);
            sdkContext.getErrorReporter().report(CoreKeys.CONFIG_STATE, fragment);
        }
        else if(optedOut) {
            sdkContext.getErrorReporter().report(CoreKeys.CONFIG_STATE);
        }
    }

    public static void cleanOldFiles(Context context, SdkContext sdkContext) {
        File files[] = ConfigStore.getConfigDir(context).listFiles();
        if(files != null && files.length > 0) {
            for (File f : files) {
                // Each file in the config directory matching any of three prefixes is passed to
                // loadConfig; the loaded result is discarded.
                if(f.getName().startsWith(STRINGS[10]) || f.getName().startsWith(STRINGS[9]) || f.getName().startsWith(STRINGS[8])) {
                    ConfigStore.loadConfig(context, sdkContext, f.getName());
                }
            }
        }
    }
}
