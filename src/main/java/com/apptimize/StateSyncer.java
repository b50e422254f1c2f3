/*
 * Keeps a versioned SyncState of variant results in step with a host, bumping the state's version
 * on each local change and pushing a checksum of its JSON through an event notifier. The
 * constructor registers three listeners on an event dispatcher, binds the notifier and a JS bridge
 * to the host, and then starts the dispatcher. Incoming states pass through mergeState, which
 * ignores stale or repeated versions and drops current values whose variant key appears in the
 * update. Mutators are synchronized on the instance, and mergeState, removeEntry and the two
 * metric methods return early once shutdown has run.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class StateSyncer implements ConfigSync {
    private final EventDispatcher eventDispatcher;

    private SdkContext context;
    private EventNotifier eventNotifier;
    private JsBridge jsBridge;

    /**
     * Set only by shutdown and checked at the start of mergeState, removeEntry, recordMetric and
     * adjustMetric.
     */
    private volatile boolean stopped = false;

    SyncState state = new SyncState();

    /**
     * Highest update version accepted by mergeState, kept apart from the state's own version;
     * starting at -1 lets a first update with version 0 through.
     */
    long version = -1;

    private static final String TAG = StateSyncer.class.getSimpleName();

    private static final String[] STRINGS;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        STRINGS = decoded;
    }

    // The string table is stored XOR-masked and unmasked once when the class loads.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 23;
                    break;
                case 1:
                    mask = 81;
                    break;
                case 2:
                    mask = 105;
                    break;
                case 3:
                    mask = 113;
                    break;
                default:
                    mask = 114;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }

    public StateSyncer(SdkHost host, SdkContext context) {
        this.context = context;
        eventDispatcher = new EventDispatcher(this, host, context);
        eventDispatcher.register(EventDispatcher.STATE_EVENTS, new TaskListener(this, context));
        eventDispatcher.register(EventDispatcher.RESET_EVENTS, new ResetListener(this));
        eventDispatcher.register(EventDispatcher.STATE_EVENTS, new StateListener(this, context));

        // If a method lookup throws, the error is only logged and the remaining fields stay null,
        // which is why every use of eventNotifier and jsBridge is null-checked.
        try {
            eventNotifier = new MethodBinder(this)
                .addMethod(STRINGS[5], StateSyncer.class.getDeclaredMethod("", long.class))
                .addMethod(STRINGS[4], StateSyncer.class.getDeclaredMethod("", String.class, double.class))
                .addMethod(STRINGS[6], StateSyncer.class.getDeclaredMethod("", String.class, double.class))
                .bind(context.getHost());
            jsBridge = new MapMethodRegistry(this)
                .register(STRINGS[8], StateSyncer.class.getDeclaredMethod("", Map.class))
                .bind(context.getHost());
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, STRINGS[7], e);
        }

        // Starting the dispatcher comes last, after all listeners and bindings exist.
        load();
    }

    @Override
    public long computeHash() {
        try {
            // The checksum is taken over the map form of the state's JSON; on a JSON failure 0 is
            // returned, so callers still notify, with 0 as the hash.
            return ByteUtils.checksumOf(JsonUtils.toMap(state.toJson()));
        } catch (JSONException e) {
            Logger.warn(TAG, STRINGS[20], e);
            context.getErrorReporter().report(CoreKeys.JSON_ERROR, e);
            return 0;
        }
    }

    @Override
    public void load() {
        eventDispatcher.start();
    }

    @Override
    public void flush() {
        // The host persists before pending events are flushed; upload uses the same order before
        // notifying.
        context.getHost().persist();
        eventDispatcher.flushEvents();
    }

    @Override
    public void upload() {
        context.getHost().persist();
        if (eventNotifier != null) eventNotifier.notifyState(computeHash());
    }

    public synchronized void shutdown() {
        stopped = true;
        eventDispatcher.stop();
    }

    protected synchronized SyncState getState() {
        return state;
    }

    protected synchronized long getVersion() {
        return version;
    }

    protected synchronized void mergeState(SyncState updateState) {
        if (stopped) {
            return;
        }

        // Persisting happens before any version check, so it runs even for updates that are then
        // rejected or that throw.
        context.getHost().persist();

        if (updateState.getVersion() < 0) {
            throw new IllegalStateException(STRINGS[13]);
        }

        // Example: with version 5, an update at 4 is logged and dropped, one at 5 is dropped, and
        // one at 7 sets version to 7.
        if (updateState.getVersion() < version) {
            Logger.info(TAG, STRINGS[14]);
            return;
        }

        if (updateState.getVersion() == version) {
            Logger.debug(TAG, STRINGS[12]);
            return;
        }

        version = updateState.getVersion();

        // Drop every current item whose variant also appears in the update.
        Set<String> updateVariants = new HashSet<>();
        for (VariantResult item : updateState.getValues()) {
            updateVariants.add(item.variant.getKey());
        }
        boolean variantRunning = false;
        List<VariantResult> activeEntries = new ArrayList<>();
        for (VariantResult item : state.getValues()) {
            if (updateVariants.contains(item.variant.getKey())) {
                variantRunning = true;
            } else {
                activeEntries.add(item);
            }
        }

        // Example: values [A, B] at state version 3 and an update holding B at version 3 take the
        // else branch; [A] differs, so the new state has [A] at version 4. Had the update held
        // both A and B, the list would be empty and the version would stay 3.
        if (variantRunning && state.getVersion() != updateState.getVersion()) {
            state = new SyncState(state.getEntries(), activeEntries, state.getVersion() + 1);
        } else {
            if (!activeEntries.equals(state.getValues())) {
                long newVersion = state.getVersion();
                if (!activeEntries.isEmpty()) {
                    newVersion += 1;
                }
                state = new SyncState(state.getEntries(), activeEntries, newVersion);
            }
        }

        // Sent after every accepted update, even when the state itself was left unchanged.
        if (eventNotifier != null) eventNotifier.notifyChange(computeHash());
    }

    protected synchronized void removeEntry(long key) {
        // The key is recorded before the stopped check, so it is logged even after shutdown.
        EventLog.record(STRINGS[2], key);
        if (stopped) {
            return;
        }

        VariantResult item = state.getEntries().get(key);
        EventLog.recordItem(STRINGS[3], item);
        // An unknown key leaves the version and notifier untouched.
        if (item == null) {
            return;
        }
        item.dispose();
        bumpVersion();
        if (eventNotifier != null) eventNotifier.send(STRINGS[1], computeHash(), new Object[]{key});
    }

    protected synchronized void recordMetric(String metricName, double value) {
        if (stopped) {
            return;
        }

        // Every entry gets the metric, and the version rises exactly once however many entries
        // there are, even when the map is empty.
        for (VariantResult item : state.getEntries().values()) {
            Logger.verbose(TAG, STRINGS[11] + item.variant.getName() + STRINGS[10]);
            item.metric.record(metricName, value);
        }
        bumpVersion();
        if (eventNotifier != null) eventNotifier.send(STRINGS[9], computeHash(),
            new Object[]{metricName, value});
    }

    protected synchronized void adjustMetric(String metricName, double adjust) {
        if (stopped) {
            return;
        }

        for (VariantResult item : state.getEntries().values()) {
            Logger.verbose(TAG, STRINGS[17] + item.variant.getName() + STRINGS[18]);
            item.metric.adjust(metricName, adjust);
        }
        bumpVersion();
        if (eventNotifier != null) eventNotifier.send(STRINGS[19], computeHash(),
            new Object[]{metricName, adjust});
    }

    /**
     * Keeps the same entries and values and only raises the version; synchronized reentry is fine
     * since callers already hold the lock.
     */
    private synchronized void bumpVersion() {
        state = new SyncState(state.getEntries(), state.getValues(),
            state.getVersion() + 1);
    }

    protected synchronized void replaceEntries(Map<Long, VariantResult> newState,
                                               List<VariantResult> newVariants) {
        // A null argument keeps the matching part of the current state.
        if (newState == null) {
            newState = state.getEntries();
        }
        if (newVariants == null) {
            newVariants = state.getValues();
        }

        // Offline, the candidate state is serialized at version -1 and handed to applyStateMap
        // without changing this object's state.
        if (!context.getHost().isOnline()) {
            try {
                applyStateMap(JsonUtils.toMap(new SyncState(newState, newVariants, -1L).toJson()));
            } catch (JSONException e) {
                Logger.debug(TAG, STRINGS[0]);
                context.getErrorReporter().report(CoreKeys.JSON_ERROR, e);
            }
            return;
        }

        // Online, the state is replaced at its version plus one and queued events are flushed.
        state = new SyncState(newState, newVariants, state.getVersion() + 1);
        if (context.getHost().isOnline()) {
            eventDispatcher.flushEvents();
        }
    }

    private synchronized void applyStateMap(Map<Object, Object> json) {
        // Host status is read again here; if the host came online since replaceEntries checked,
        // the map is parsed back into a SyncState and fed to replaceEntries, which then takes its
        // online path.
        if (context.getHost().isOnline()) {
            try {
                SyncState parsed = SyncState.fromJson(JsonUtils.toJson(json), context);
                replaceEntries(parsed.getEntries(), parsed.getValues());
                return;
            } catch (JSONException e) {
                Logger.debug(TAG, STRINGS[15]);
                context.getErrorReporter().report(CoreKeys.JSON_ERROR, e);
                return;
            }
        }

        // Offline, the raw map goes to the JS bridge when one was bound, otherwise it is dropped.
        if (jsBridge != null) jsBridge.call(STRINGS[16], json);
    }

}
