/*
 * Wraps an experiment store, a session, two host queues and SDK options behind one object, and
 * supplies static parsers that read configuration from a Properties object. Instance methods
 * mostly forward to the ExperimentManager: tracking calls pass straight through, attribute writes
 * are followed by a listener notification, and variable reads check type and file id before
 * marking participation. Tests run by reflection: runTestByName looks up a BoolVariable, then
 * invokeTest finds a public no-argument method on the test object, falls back to baseline() when
 * that cannot run, and hands back a runtime exception instead of throwing it. Message texts and
 * property names come from a string table that two XOR helpers decode during class initialization,
 * before any method reads it.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PropertiesUtils {

    // Encoded message and property-name table, decoded once at class load.
    private final static String[] strings;
    static {
        // Each slot passes its literal through toMaskedChars and then decode; methods below index
        // this array directly, so entries must keep their positions.
        String[] values = new String[71];
        values[0] = decode(toMaskedChars(""));
        values[1] = decode(toMaskedChars(""));
        values[2] = decode(toMaskedChars(""));
        values[3] = decode(toMaskedChars(""));
        values[4] = decode(toMaskedChars(""));
        values[5] = decode(toMaskedChars(""));
        values[6] = decode(toMaskedChars(""));
        values[7] = decode(toMaskedChars(""));
        values[8] = decode(toMaskedChars(""));
        values[9] = decode(toMaskedChars(""));
        values[10] = decode(toMaskedChars(""));
        values[11] = decode(toMaskedChars(""));
        values[12] = decode(toMaskedChars(""));
        values[13] = decode(toMaskedChars(""));
        values[14] = decode(toMaskedChars(""));
        values[15] = decode(toMaskedChars(""));
        values[16] = decode(toMaskedChars(""));
        values[17] = decode(toMaskedChars(""));
        values[18] = decode(toMaskedChars(""));
        values[19] = decode(toMaskedChars(""));
        values[20] = decode(toMaskedChars(""));
        values[21] = decode(toMaskedChars(""));
        values[22] = decode(toMaskedChars(""));
        values[23] = decode(toMaskedChars(""));
        values[24] = decode(toMaskedChars(""));
        values[25] = decode(toMaskedChars(""));
        values[26] = decode(toMaskedChars(""));
        values[27] = decode(toMaskedChars(""));
        values[28] = decode(toMaskedChars(""));
        values[29] = decode(toMaskedChars(""));
        values[30] = decode(toMaskedChars(""));
        values[31] = decode(toMaskedChars(""));
        values[32] = decode(toMaskedChars(""));
        values[33] = decode(toMaskedChars(""));
        values[34] = decode(toMaskedChars(""));
        values[35] = decode(toMaskedChars(""));
        values[36] = decode(toMaskedChars(""));
        values[37] = decode(toMaskedChars(""));
        values[38] = decode(toMaskedChars(""));
        values[39] = decode(toMaskedChars(""));
        values[40] = decode(toMaskedChars(""));
        values[41] = decode(toMaskedChars(""));
        values[42] = decode(toMaskedChars(""));
        values[43] = decode(toMaskedChars(""));
        values[44] = decode(toMaskedChars(""));
        values[45] = decode(toMaskedChars(""));
        values[46] = decode(toMaskedChars(""));
        values[47] = decode(toMaskedChars(""));
        values[48] = decode(toMaskedChars(""));
        values[49] = decode(toMaskedChars(""));
        values[50] = decode(toMaskedChars(""));
        values[51] = decode(toMaskedChars(""));
        values[52] = decode(toMaskedChars(""));
        values[53] = decode(toMaskedChars(""));
        values[54] = decode(toMaskedChars(""));
        values[55] = decode(toMaskedChars(""));
        values[56] = decode(toMaskedChars(""));
        values[57] = decode(toMaskedChars(""));
        values[58] = decode(toMaskedChars(""));
        values[59] = decode(toMaskedChars(""));
        values[60] = decode(toMaskedChars(""));
        values[61] = decode(toMaskedChars(""));
        values[62] = decode(toMaskedChars(""));
        values[63] = decode(toMaskedChars(""));
        values[64] = decode(toMaskedChars(""));
        values[65] = decode(toMaskedChars(""));
        values[66] = decode(toMaskedChars(""));
        values[67] = decode(toMaskedChars(""));
        values[68] = decode(toMaskedChars(""));
        values[69] = decode(toMaskedChars(""));
        values[70] = decode(toMaskedChars(""));
        strings = values;
    }

    /**
     * Log tag passed to every Logger call in this class, taken from the class's simple name.
     */
    private final static String TAG = PropertiesUtils.class.getSimpleName();

    /**
     * Public and non-final, so other code can replace it at runtime; it is decoded the same way as
     * the table.
     */
    public static String userAgent = decode(toMaskedChars(""));

    /**
     * Property names that validateProperties accepts; any other name makes validation fail.
     * Decoded names that happen to repeat collapse into one entry of the set.
     */
    static final Set<String> requiredKeys;
    static {
        Set<String> keys = new HashSet<String>();
        keys.add(decode(toMaskedChars("")));
        keys.add(decode(toMaskedChars("")));
        keys.add(decode(toMaskedChars("")));
        keys.add(decode(toMaskedChars("")));
        keys.add(decode(toMaskedChars("")));
        keys.add(decode(toMaskedChars("")));
        keys.add(decode(toMaskedChars("")));
        keys.add(decode(toMaskedChars("")));
        keys.add(decode(toMaskedChars("")));
        keys.add(decode(toMaskedChars("")));
        requiredKeys = Collections.unmodifiableSet(keys);
    }

    /**
     * Maps a requested environment name to the name getEnvironmentName returns; lookupMapped
     * rejects any requested name that is not a key here.
     */
    static final Map<String, String> environmentNames;
    static {
        Map<String, String> names = new HashMap<String, String>();
        names.put(decode(toMaskedChars("")), decode(toMaskedChars("")));
        names.put(decode(toMaskedChars("")), decode(toMaskedChars("")));
        names.put(decode(toMaskedChars("")), decode(toMaskedChars("")));
        names.put(decode(toMaskedChars("")), decode(toMaskedChars("")));
        environmentNames = Collections.unmodifiableMap(names);
    }

    /**
     * Same role as environmentNames, used by getApiKey.
     */
    static final Map<String, String> apiKeyNames;
    static {
        Map<String, String> keyNames = new HashMap<String, String>();
        keyNames.put(decode(toMaskedChars("")), decode(toMaskedChars("")));
        keyNames.put(decode(toMaskedChars("")), decode(toMaskedChars("")));
        keyNames.put(decode(toMaskedChars("")), decode(toMaskedChars("")));
        keyNames.put(decode(toMaskedChars("")), decode(toMaskedChars("")));
        apiKeyNames = Collections.unmodifiableMap(keyNames);
    }

    private final ExperimentManager dataStore;
    private final BuildConfig listener;
    private final SdkContext sessionManager;
    private final Context appContext;
    private final String appKey;
    private final ApptimizeHost flushQueue;
    private final ApptimizeHost resultQueue;
    private final ApptimizeOptions options;
    private final Properties properties;

    /**
     * Stores every argument by reference, and the getters hand back those same references. The
     * save methods tolerate a null listener, while the forwarding methods call dataStore and
     * sessionManager directly.
     */
    public PropertiesUtils(
            ExperimentManager dataStore,
            BuildConfig listener,
            SdkContext sessionManager,
            Context appContext,
            String appKey,
            ApptimizeHost flushQueue,
            ApptimizeHost resultQueue,
            ApptimizeOptions options,
            Properties properties) {
        this.dataStore = dataStore;
        this.listener = listener;
        this.sessionManager = sessionManager;
        this.appContext = appContext;
        this.appKey = appKey;
        this.flushQueue = flushQueue;
        this.resultQueue = resultQueue;
        this.options = options;
        this.properties = properties;
    }

    /**
     * Flushes flushQueue's queue before resultQueue's; if the first flush throws, the second does
     * not run.
     */
    public void flushQueues() {
        this.flushQueue.getQueue().flush();
        this.resultQueue.getQueue().flush();
    }

    public Context getContext () {
        return appContext;
    }

    public String getAppKey() {
        return appKey;
    }

    public ExperimentManager getDataStore() {
        return dataStore;
    }

    public BuildConfig getListener() {
        return listener;
    }

    /**
     * Asks the session manager on each call instead of holding a state of its own.
     */
    public SessionState getSessionState() {
        return sessionManager.getSessionState();
    }

    public ApptimizeOptions getOptions(){
        return options;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Resolves the flag's variant and runs the matching method on target, returning any runtime
     * exception instead of throwing it so the caller decides whether to rethrow. A missing
     * variant, or one that is not a BoolVariable, leaves bool null, so invokeTest runs its default
     * method and skips participation marking and the debug log.
     */
    public RuntimeException runTestByName(String flagKey, ApptimizeTest target) {
        BoolVariable bool = null;
        try{
            // invokeTest builds its participation key the same way, but from a separate table
            // entry.
            String key = Constants.buildKey(strings[32], null, flagKey);
            NamedVariable variable = dataStore.getVariant(key);
            if (variable == null) {
                Logger.verbose(TAG, strings[33]+flagKey+strings[31]);
            } else if (variable instanceof BoolVariable) {
                bool = (BoolVariable) variable;
            } else {
                Logger.debug(TAG, strings[30]+flagKey+strings[34]);
            }
        } catch (Exception e) {
            // A lookup failure skips reflection entirely: baseline() runs directly, and only a
            // RuntimeException it throws is returned.
            Logger.error(TAG, strings[29], e);
            try {
                target.baseline();
            } catch (RuntimeException r){
                return r;
            }
            return null;
        }
        return invokeTest(target, bool, flagKey, dataStore);
    }

    /**
     * Builds a BoolVariable from the flag key and the supplied method name instead of consulting
     * the store, so invokeTest receives a non-null variable and marks participation whenever
     * dataStore is set.
     */
    public RuntimeException runTest(ApptimizeTest target, String flagKey, String baselineMethodName) {
        BoolVariable variable = new BoolVariable(flagKey, baselineMethodName, false, null, null);
        return invokeTest(target, variable, flagKey, dataStore);
    }

    /**
     * Static, so it can run with a null dataStore, which only disables participation marking.
     * Failures come back through the return value: a RuntimeException from the variant, from a
     * baseline() fallback or from the reflection steps is caught and returned.
     */
    public static RuntimeException invokeTest(ApptimizeTest test, BoolVariable variable, String flagKey, ExperimentManager dataStore) {
        // Default method name, used when variable is null, as when runTestByName found no usable
        // variant.
        String methodName = strings[56];
        try {
            if(variable != null) {
                methodName = variable.getMethodName();
            }
            Method method = null;
            try {
                // getMethod finds only public methods, inherited ones included, that take no
                // arguments; a non-public or parameterised variant method lands in the catch
                // below.
                method = test.getClass().getMethod(methodName);
            } catch (NoSuchMethodException e) {
                // Retry with the alternative spelling of the method name before falling back to baseline.
                String alternativeName = null;
                String originalName = methodName;
                // At most one rewrite is tried per call: a name containing the first marker gets
                // one substring replaced, otherwise a name containing the second marker gets a
                // different replacement.
                if (methodName.contains(strings[49])) {
                    alternativeName = methodName.replace(strings[51], strings[66]);
                } else if (methodName.contains(strings[54])) {
                    alternativeName = methodName.replace(strings[59], strings[58]);
                    // For this rewrite the warning below reports the rewritten name, whereas for
                    // the first rewrite it reports the name originally asked for.
                    originalName = alternativeName;
                }
                if (alternativeName != null) {
                    try {
                        method = test.getClass().getMethod(alternativeName);
                        methodName = alternativeName;
                    } catch (NoSuchMethodException e1) {
                        method = null;
                    }
                }
                if (method == null) {
                    Logger.warn(TAG, strings[35]+originalName+strings[39]+flagKey+strings[48]);
                    // Reassigned before baseline() so that, if baseline throws, the outer catch
                    // logs this value rather than the missing method's name; the later fallbacks
                    // do the same.
                    methodName = strings[52];
                    test.baseline();
                    return null;
                }
            }
            if(variable != null) {
                Logger.debug(TAG, strings[36]+flagKey+strings[63]+methodName+strings[61]);
            }

            // Each declared exception type is checked; the first that is not a RuntimeException
            // subclass, Error types included, sends control to baseline() without invoking the
            // variant. An empty throws clause passes.
            Class<?>[] exceptions = method.getExceptionTypes();
            for (Class<?> exception : exceptions) {
                if (!RuntimeException.class.isAssignableFrom(exception)) {
                    Logger.warn(TAG, strings[45]+methodName+strings[53]+flagKey+strings[55]);
                    methodName = strings[38];
                    test.baseline();
                    return null;
                }

            }
            // Participation is recorded before the variant runs, so it is kept even when the
            // variant then throws; the fallback paths above return earlier and record nothing.
            if(variable != null && dataStore != null) {
                dataStore.markParticipated(Constants.buildKey(strings[37], null, flagKey));
            }
            try {
                method.invoke(test);
                return null;
            } catch (IllegalAccessException e) {
                Logger.error(TAG, strings[40] + methodName + strings[44] + flagKey + strings[65], e);
                methodName = strings[47];
                test.baseline();
                return null;
            } catch (InvocationTargetException e) {
                // A RuntimeException thrown by the variant is unwrapped and returned to the
                // caller; any other cause, such as an Error, is only logged, and the call returns
                // null without running baseline().
                if (e.getCause() instanceof RuntimeException) {
                    Logger.error(TAG, strings[41]+methodName+strings[42]+flagKey+strings[60], e);
                    return (RuntimeException)e.getCause();
                } else {
                    Logger.error(TAG, strings[50]+methodName+strings[64]+flagKey+strings[43], e);
                }
            }
            return null;
        } catch (RuntimeException r) {
            Logger.error(TAG, strings[62]+methodName+strings[57]+flagKey+strings[46], r);
            return r;
        }
    }

    /**
     * Forwards to trackValue on the store; unlike the save methods below, no listener is notified.
     */
    public void setDouble(String key, double value) {
        dataStore.trackValue(key, value);
    }

    /**
     * Forwards to trackMetric on the store, again without notifying the listener.
     */
    public void saveDouble(String key, double value) {
        dataStore.trackMetric(key, value);
    }

    /**
     * Passes only the key to dataStore.trackEvent; nothing is removed in this method.
     */
    public void removeKey(String key) {
        dataStore.trackEvent(key);
    }

    public void trackEvent(String key, EventType action, Map<String, Object> properties) {
        // The copy keeps later changes by the caller from reaching the store; a null map makes the
        // HashMap constructor throw NullPointerException.
        Map<String, Object> localCopy = new HashMap<String, Object>(properties);
        dataStore.trackCustomEvent(key, action, localCopy);
    }

    /**
     * Returns the variant value only when the stored variable exists, has the same type as var
     * and, when var names a file id, is a FileVariable with that id; each failed check returns
     * var's default. The result is an unchecked cast to T.
     */
    public <T> T getVariable(ApptimizeVar<T> var) {
        Object value = VarAccessor.getDefaultValue(var);
        final String variableName = VarAccessor.getName(var);
        final NamedVariable variable = dataStore.getVariant(variableName);
        Object result = value;

        if (variable == null) {
            Logger.verbose(TAG, strings[25] + Constants.quote(variableName) + strings[23]);
            return (T)result;
        }

        // The type mismatch and both file-id mismatches are logged and also reported to the error
        // reporter, whereas an absent variable is only logged at verbose level.
        if (!variable.getType().equals(VarAccessor.getType(var))) {
            Logger.warn(TAG, strings[15] + Constants.quote(variableName) +
                    strings[17] + variable.getType() + strings[22]);
            sessionManager.getErrorReporter().report(CoreKeys.VARIABLE_MISMATCH);
            return (T)result;
        }

        String expectedFileId = VarAccessor.getFileId(var);
        if (expectedFileId != null) {

            if (!(variable instanceof FileVariable)) {
                Logger.warn(TAG, strings[14] + Constants.quote(variableName) + strings[24]);
                sessionManager.getErrorReporter().report(CoreKeys.VARIABLE_MISMATCH);
                return (T)result;
            }
            String actualFileId = ((FileVariable)variable).getFileId();
            if (!expectedFileId.equals(actualFileId)) {
                Logger.warn(TAG, strings[20] + Constants.quote(variableName) + strings[21] + actualFileId + strings[19]);
                sessionManager.getErrorReporter().report(CoreKeys.VARIABLE_MISMATCH);
                return (T)result;
            }
        }

        // Marked only after every check has passed, and still marked when returnsDefault then
        // makes the call yield the default.
        dataStore.markParticipated(variableName);
        if (variable.returnsDefault()) {
            result = value;
        } else {
            result = variable.getValue();
        }

        Logger.debug(TAG, strings[16] + Constants.quote(variableName) + strings[18] + result + "");
        return (T)result;
    }

    /**
     * Each attribute write in this group calls onValuesChanged after the store call returns,
     * skipping it when no listener was supplied and never reaching it if the store call throws.
     */
    public void saveValue(String key, Object value) {
        dataStore.setAttribute(key, value);
        BuildConfig listener = getListener();
        if (listener != null) {
            listener.onValuesChanged();
        }
    }

    public void saveScopedValue(AttributeScope scope, String key, Object value){
        dataStore.setAttributeFor(scope, key, value);
        BuildConfig listener = getListener();
        if (listener != null) {
            listener.onValuesChanged();
        }
    }

    public void saveScopedValues(AttributeScope scope, Map<String, Object> values){
        dataStore.setAttributes(scope, values);
        BuildConfig listener = getListener();
        if (listener != null) {
            listener.onValuesChanged();
        }
    }

    /**
     * Passes the scope to removeAttributes on the store, then notifies the listener like the other
     * writes.
     */
    public void saveScope(AttributeScope scope){
        dataStore.removeAttributes(scope);
        BuildConfig listener = getListener();
        if (listener != null) {
            listener.onValuesChanged();
        }
    }

    /**
     * Read only, so unlike the writes above it sends no notification.
     */
    public Map<String, Object> loadScope(AttributeScope scope){
        return dataStore.getAttributesForType(scope);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos () {
        return dataStore.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getRecordedEvents () {
        return dataStore.getExperimentMaps();
    }

    public String getUserId(){
        return dataStore.getUserId();
    }

    public void addRunListener(Apptimize.OnExperimentRunListener listener) {
        dataStore.setRunListener(listener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        dataStore.removeProcessedListener(listener);
    }
    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener){
        dataStore.addProcessedListener(listener);
    }

    /**
     * Checks every property name against requiredKeys and trims each value in place. A name
     * outside the set, or one whose getProperty yields null such as a non-string value stored
     * through put, throws InitializationException with the name appended; entries handled before
     * the failure stay trimmed.
     */
    public static void validateProperties(Properties properties) {
        for (Enumeration<?> e = properties.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            String value = properties.getProperty(key);
            if (value == null || !requiredKeys.contains(key)) {
                throw new InitializationException(strings[6] + key);
            }
            // Trimming matters later: Long.parseLong in the interval getters rejects surrounding
            // spaces, so " 5000" parses only after this step.
            properties.setProperty(key, value.trim());
        }
    }

    /**
     * When one table key is present, the value stored under another entry is returned directly;
     * otherwise the requested name is translated through environmentNames, which can throw.
     */
    public static String getEnvironmentName(Properties properties) {
        if (properties.containsKey(strings[69])) {
            return properties.getProperty(strings[67]);
        }
        return lookupMapped(properties, strings[68], environmentNames);
    }

    /**
     * Same shape as getEnvironmentName but with apiKeyNames; a null result here makes both
     * interval getters return null.
     */
    public static String getApiKey(Properties properties) {
        if (properties.containsKey(strings[9])) {
            return properties.getProperty(strings[11]);
        }
        return lookupMapped(properties, strings[10], apiKeyNames);
    }

    /**
     * No mapping step: the value is read only when its marker key is present, and null is returned
     * otherwise.
     */
    public static String getBaseUrl(Properties properties) {
        if (properties.containsKey(strings[7])) {
            return properties.getProperty(strings[8]);
        }
        return null;
    }

    /**
     * Returns null when optionName is absent, the mapped name when the requested value is a key of
     * nameMapping, and otherwise throws InitializationException naming both the option and the
     * value.
     */
    private static String lookupMapped(Properties properties, String optionName, Map<String, String> nameMapping) {
        if (properties.containsKey(optionName)) {
            final String requestedName = properties.getProperty(optionName);

            if (!nameMapping.containsKey(requestedName)) {
                throw new InitializationException(strings[1] + optionName + strings[2] + requestedName);
            }

            return nameMapping.get(requestedName);
        }
        return null;
    }

    /**
     * Null unless an API key resolves, and null when the interval property is absent. Worked
     * values: "1500" and "-1" become 3000 with an info log, "60000" stays 60000, and "abc" or a
     * number beyond the long range throws InitializationException.
     */
    public static Long getRefreshInterval(Properties properties) {
        // getApiKey can itself throw InitializationException for an unknown key name, before the
        // interval is ever read.
        if (getApiKey(properties) == null) {
            return null;
        }

        final String value = properties.getProperty(strings[28]);
        if (value != null) {
            try {
                Long interval = Long.parseLong(value);

                if (interval == null) {
                    return null;
                }

                // Intervals below 3000 ms are raised to the minimum.
                if (interval < 3000L) {
                    interval = 3000L;
                    Logger.info(TAG, strings[26]);
                }
                return interval;
            } catch (NumberFormatException nfe) {
                throw new InitializationException(strings[27]);
            }
        }

        return null;
    }

    /**
     * Same rules as getRefreshInterval for the upload property with its own messages: no API key
     * or no value gives null, values under 3000 become 3000, and unparsable text throws.
     */
    public static Long getUploadInterval(Properties properties) {
        if (getApiKey(properties) == null) {
            return null;
        }

        final String value = properties.getProperty(strings[5]);
        if (value != null) {
            try {
                Long interval = Long.parseLong(value);

                if (interval == null) {
                    return null;
                }

                // Intervals below 3000 ms are raised to the minimum.
                if (interval < 3000L) {
                    interval = 3000L;
                    Logger.info(TAG, strings[4]);
                }
                return interval;
            } catch (NumberFormatException nfe) {
                throw new InitializationException(strings[3]);
            }
        }

        return null;
    }

    /**
     * Three-valued, so callers can tell unset from disabled: null when absent, true only for text
     * equal to "true" ignoring case, false for anything else.
     */
    public static Boolean getOptionalEnabled(Properties properties) {
        final String value = properties.getProperty(strings[13]);
        if (value != null) {
            return Boolean.parseBoolean(value);
        }
        return null;
    }

    /**
     * Returns the raw value, null when absent, with no trimming beyond what validateProperties
     * did.
     */
    public static String getUserKey(Properties properties) {
        return properties.getProperty(strings[0]);
    }

    /**
     * Unlike getOptionalEnabled, absence collapses to false; "TRUE" enables debug mode, "yes" does
     * not.
     */
    public static boolean isDebugMode(Properties properties) {
        boolean debugMode = false;

        final String value = properties.getProperty(strings[12]);
        if (value != null) {
            debugMode = Boolean.parseBoolean(value);
        }
        return debugMode;
    }

    /**
     * Parsed the same way as isDebugMode, from the logging property.
     */
    public static boolean isLoggingEnabled(Properties properties) {
        boolean loggingEnabled = false;

        final String value = properties.getProperty(strings[70]);
        if (value != null) {
            loggingEnabled = Boolean.parseBoolean(value);
        }
        return loggingEnabled;
    }

    // First decoding step: single-character strings get their only character masked.
    private static char[] toMaskedChars(String s) {
        char[] chars = s.toCharArray();
        int length;
        // The body runs once: any length other than one returns the array untouched, and a length
        // of one leaves the loop because it is not zero.
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        // Since decode then XORs index 0 with 88, a single character ends up XORed with 76 ^ 88,
        // which is 20.
        chars[0] ^= 0x4c;
        return chars;
    }

    // Second decoding step: XOR every character with a repeating five-value key.
    private static String decode(char[] chars) {
        // The array is changed in place, so the caller's array from toMaskedChars is consumed
        // here.
        int length = chars.length;
        int n = 0;
        while (n < length) {
            int base;
            // The key value depends on the position modulo five: index 7 gives 7 % 5 = 2 and key
            // 118, and index 4 falls to the default key 76.
            switch (n % 5) {
                case 0:
                    base = 88;
                    break;
                case 1:
                    base = 66;
                    break;
                case 2:
                    base = 118;
                    break;
                case 3:
                    base = 45;
                    break;
                default:
                    base = 76;
                    break;
            }
            chars[n] ^= base;
            n++;
        }
        // intern returns the canonical instance, so equal decoded texts share one String object.
        return new String(chars).intern();
    }
}
