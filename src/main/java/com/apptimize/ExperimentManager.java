/*
 * Coordinates experiment evaluation and tracking for an SDK client. It keeps a set of
 * participating experiment ids, merges user and device attributes into an AttributeStore, and asks
 * a ResultsManager to re-evaluate experiments with the current sync state and a freshly built
 * EvalContext. Enrollment, participation, custom events and metrics are recorded through
 * EventRecorder and StateSyncer, and each such call then asks the Uploader to schedule or start an
 * upload. Most work runs under the instance monitor. The recording, participant and attribute
 * entry points first check a volatile shutdown flag and do nothing once it is set. Trackers, the
 * run listener and optional reflective hooks are notified from the enrollment paths, often after
 * the monitor is released or on a separate task queue.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExperimentManager {
    final EventRecorder eventRecorder;
    final Uploader uploader;
    private SdkContext settings;
    private final TimerFactory timerFactory;
    private final StateSyncer stateSyncer;

    private final AttributeStore attributeStore;
    private final FeatureFlagStore featureFlags;
    private final TagStore tagStore;
    private final VariantCache variantCache;
    private final Context context;
    private final String userId;
    private final StateHolder configStore;
    private final ValueResolver config;
    private final PendingStore pendingStore;
    /**
     * Experiment ids are restored from the stored ConfigSource. This set is changed only by the
     * add, remove and clear participant methods. It is the set passed into refreshes and event
     * dispatch. The getParticipants() method does not read it; that method returns the results
     * manager's active keys.
     */
    private final Set<Long> participants;

    private final ResultsManager resultsManager;
    private SessionTracker sessionTracker;
    final boolean debugMode;
    final TaskQueue executor;
    private final boolean reflectionEnabled;

    static final String logTag = ExperimentManager.class.getSimpleName();

    /**
     * This is a table of log messages, map keys and names, indexed by position. Each entry is
     * decoded once when the class loads.
     */
    private static final String[] STRINGS;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", ""
        };
        // Each entry is decoded into a parallel array, so every index keeps its meaning from the
        // encoded table to STRINGS.
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        STRINGS = decoded;
    }

    // Stored strings are masked with a rolling five-value XOR key.
    private static String decode(String value) {
        // toCharArray returns a new array, so masking it leaves the argument string untouched.
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask depends only on the character's position modulo 5, so the pattern repeats
            // every five characters. For example, the character at index 7 gives 7 % 5 = 2, which
            // selects 60.
            switch (i % 5) {
                case 0:
                    mask = 13;
                    break;
                case 1:
                    mask = 93;
                    break;
                case 2:
                    mask = 60;
                    break;
                case 3:
                    mask = 7;
                    break;
                default:
                    mask = 74;
                    break;
            }
            // XOR with the same mask is its own inverse, so running decode twice on a string gives
            // back the input.
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * The flag is volatile because several methods read it before taking the monitor. Only
     * shutdown() sets it, and nothing in this class clears it again.
     */
    volatile boolean shutdown = false;

    /**
     * Copy-on-write lists let listeners and trackers be added or removed while other threads
     * iterate them, without extra locking.
     */
    List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<>();
    List<Listener> observers = new CopyOnWriteArrayList<>();
    private List<EventTracker> trackers = new CopyOnWriteArrayList<>();
    /**
     * Holds the experiment ids whose enrollment has already been handled since the last
     * processExperimentsUpdate. Callers use the boolean result of add() as a "first time" test.
     */
    private final Set<Long> flushedIds = new HashSet<>();
    private Apptimize.OnExperimentRunListener runListener;
    /**
     * These two reflective handles stay null unless initReflection finds the listener class and
     * its hooks.
     */
    private Method onExperimentRunMethod = null;
    private Method setParticipantsMethod = null;
    /**
     * Holds the dispatcher bridge built in the constructor. It stays null if registration failed,
     * and incrementCounter then updates the counter on the calling thread.
     */
    private JsBridge pendingCallback;
    /**
     * This is a running total changed only in incrementCounter. When the total returns to zero,
     * the results manager is resumed.
     */
    private int pendingCount = 0;

    public ExperimentManager(StateHolder configStore,
                             EventRecorder eventRecorder,
                             PendingStore pendingStore,
                             StateSyncer stateSyncer,
                             AttributeStore attributeStore,
                             FeatureFlagStore featureFlags,
                             TagStore tagStore,
                             VariantCache variantCache,
                             Apptimize.OnExperimentRunListener runListener,
                             List<Apptimize.OnExperimentsProcessedListener> processedListeners,
                             ValueResolver config,
                             final String appKey,
                             String uid,
                             Map<String, Object> attrs,
                             Map<String, Object> deviceAttrs,
                             ApptimizeHost optInManager,
                             ApptimizeHost screenShotReporter,
                             CapabilitiesReporter capabilitiesReporter,
                             Uploader httpService,
                             Context appContext,
                             SdkContext sdkContext,
                             SessionTracker sessionTracker,
                             boolean debugMode,
                             boolean reflectionEnabled) {
        // Reads the timer factory from the SDK context. persistDeviceState later uses it to stamp
        // the stored source.
        timerFactory = sdkContext.getTimerFactory();

        this.configStore = configStore;
        this.eventRecorder = eventRecorder;
        this.pendingStore = pendingStore;
        this.stateSyncer = stateSyncer;
        this.attributeStore = attributeStore;
        this.featureFlags = featureFlags;
        this.tagStore = tagStore;
        this.variantCache = variantCache;
        this.config = config;
        this.userId = uid;
        this.uploader = httpService;
        this.context = appContext;
        this.settings = sdkContext;
        this.runListener = runListener;
        // A null listener list is accepted and leaves the copy-on-write list empty.
        if (processedListeners != null) {
            this.processedListeners.addAll(processedListeners);
        }
        this.debugMode = debugMode;
        this.sessionTracker = sessionTracker;
        this.reflectionEnabled = reflectionEnabled;
        // This queue runs queued event dispatches and run-listener notifications off the caller's
        // thread.
        executor = new TaskQueue(TaskExecutor.defaultExecutor);
        // The reflective hooks are looked up before the first refresh, so invokeReflectionListener
        // can already see them during enrollment.
        initReflection();

        try {
            // Registers one method of this class under a name with the SDK dispatcher.
            // incrementCounter uses the resulting bridge to hop onto the dispatcher thread. If the
            // method lookup fails, the failure is logged and construction continues with no
            // bridge.
            pendingCallback = new MapMethodRegistry(this)
                    .register(STRINGS[35], ExperimentManager.class.getDeclaredMethod("", Integer.class))
                    .build(sdkContext.getDispatcher());
        } catch (NoSuchMethodException e) {
            Logger.error(logTag, STRINGS[36], e);
        }

        tagStore.addChangeListener(new TagChangeListener(this));
        // ResultsManager receives three listeners, in this order: the session tracker listener,
        // the tag store's results listener and the capabilities reporter.
        List listeners = new ArrayList<>();
        listeners.add(new SessionTrackerListener(sessionTracker));
        listeners.add(tagStore.getResultsListener());
        listeners.add(capabilitiesReporter);
        resultsManager = new ResultsManager(configStore, optInManager, screenShotReporter, listeners, this, sessionTracker, featureFlags, uid, appKey, settings, tagStore.getTimeSource());
        // The uploader gets a back reference to this manager before any refresh can ask it to
        // upload.
        httpService.attach(this);
        resultsManager.addListener(new ResultsListener(this));
        // Participants survive restarts only through the stored source. With nothing stored, the
        // set starts empty.
        ConfigSource last = configStore.getSource();
        if (last != null) {
            participants = last.getParticipants();
            Logger.verbose(logTag, STRINGS[34] + participants.toString());
        } else {
            participants = new HashSet<>();
        }
        // The first refresh must come last. It reads resultsManager, participants and the other
        // fields through buildContext, so all of them have to be assigned first.
        refreshExperiments(attrs, deviceAttrs);
    }

    synchronized void refreshExperiments(Map<String, Object> attrs, Map<String, Object> deviceAttrs) {
        refreshExperimentsWithCallback(attrs, deviceAttrs, new DefaultRefreshCallback(this));
    }

    private synchronized void refreshExperimentsWithCallback(Map<String, Object> attrs, Map<String, Object> deviceAttrs, Runnable andThen) {
        boolean attributesChanged = false;
        try {
            // The non-short-circuit | stores both attribute scopes even when the user scope
            // already reports a change. For example, if the user put returns true, the device
            // attributes are still written, and the flag becomes true.
            if (attributeStore.putAll(AttributeScope.USER, attrs) | attributeStore.putAll(AttributeScope.DEVICE, deviceAttrs)) {
                attributesChanged = true;
            }
            SyncState state = stateSyncer.getState();
            // The sync state is captured once and handed both to the refresh and to its callback,
            // so the callback sees the same state the evaluation used.
            resultsManager.refresh(state, participants, buildContext(), new RefreshCallback(this, attributesChanged, state, andThen));
        } catch (RuntimeException e) {
            throw e;
        }
    }

    synchronized void applyState(boolean shouldUpload, SyncState state) {
        Logger.info(logTag, STRINGS[61]);
        // The snapshot can be null before any results exist, so the variant cache is updated only
        // with a real snapshot.
        ResultsSnapshot snapshot = getSnapshot();
        try {
            if (snapshot != null) {
                variantCache.update(snapshot);
            }

            if (shouldUpload) {
                // Only participants that the current state still describes get a TimeRange entry,
                // because getExperimentData dereferences the experiment it looks up.
                List<TimeRange> details = new LinkedList<>();
                for (long id : getParticipants()) {
                    if (findExperiment(id) != null) {
                        details.add(getExperimentData(id));
                    }
                }
                eventRecorder.recordParticipation(getParticipants(), details);
            }

            // An immediate upload is forced when the incoming state version is newer than the
            // syncer's version, or when recorded events are still pending. Otherwise nothing is
            // sent here.
            if (state.getVersion() > stateSyncer.getVersion() || eventRecorder.hasPending()) {
                uploader.uploadNow();
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    synchronized void processExperimentsUpdate(boolean hasUpload, SyncState state) {
        // Clearing the ids lets markParticipated and enrollParticipant record each experiment's
        // enrollment once more under the new results.
        flushedIds.clear();
        List<TimeRange> details = new LinkedList<>();
        for (long id : getParticipants()) {
            if (findExperiment(id) != null) {
                details.add(getExperimentData(id));
            }
        }
        // With an upload already pending, participation is recorded at version -1. Otherwise it is
        // recorded at the current state's context version.
        if (hasUpload) {
            eventRecorder.recordParticipationAt(-1, getParticipants(), details);
        } else {
            int version = getCurrentState().getContext().getVersion();
            eventRecorder.recordParticipationAt(version, getParticipants(), details);
        }
        variantCache.update(getSnapshot());
        stateSyncer.replaceEntries(state.getEntries(), state.getValues());
        Map<String, Object> resolved;
        // If resolving config values fails, the failure is logged and an empty map is used, so the
        // rest of the update still runs.
        try {
            resolved = config.resolve();
        } catch (RuntimeException e) {
            Logger.verbose(logTag, STRINGS[33], e);
            resolved = new HashMap<>();
        }
        // Participation is recorded a second time only when the resolved values actually changed
        // the stored RESOLVED scope.
        if (attributeStore.putAll(AttributeScope.RESOLVED, resolved)) {
            eventRecorder.recordParticipation(getParticipants(), details);
        }
        // This step schedules an upload, a sync task and a flush task. The sync and flush tasks go
        // to the shared background service and run after this method returns.
        uploader.scheduleUpload();
        scheduleSync();
        scheduleFlush();
    }


    synchronized void addEventWithDetails(MetaData event, String attributes, String metrics, boolean disableJS) {
        try {
            if (shutdown) {
                return;
            }
            // The event is dispatched with the current sync state, the participants field and a
            // fresh evaluation context. All three are read under the monitor, so they are
            // consistent with each other.
            resultsManager.dispatch(event, attributes, metrics, disableJS, stateSyncer.getState(), participants, buildContext());
        } catch (RuntimeException e) {
            throw e;
        }
    }

    void queueEvent(MetaData event, String attributes, String metrics, boolean disableJS) {
        // Wraps the event in a task on the queue instead of dispatching it on the caller's thread.
        executor.execute(new EventDispatchTask(this, event, attributes, metrics, disableJS));
    }

    public synchronized void recordEvent(MetaData event, String attributes, String metrics) {
        try {
            if (shutdown) {
                return;
            }
            // Works like dispatch, but goes through the results manager's publish path with the
            // same state, participants and context.
            resultsManager.publish(event, attributes, metrics, stateSyncer.getState(), participants, buildContext());
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public synchronized void addEvent(MetaData event) {
        try {
            if (shutdown) {
                return;
            }
            // Hands the event to the results manager's resetAndSend, without any sync state or
            // context.
            resultsManager.resetAndSend(event);
        } catch (RuntimeException e) {
            throw e;
        }
    }

    final synchronized void scheduleSync() {
        // Returns right away. SyncTask does its work later on the shared background executor.
        TaskExecutor.backgroundService.submit(new SyncTask(this));
    }

    final synchronized void scheduleFlush() {
        TaskExecutor.backgroundService.submit(new FlushTask());
    }

    final synchronized EvalContext buildContext() {
        // The version defaults to 0 when no current state exists yet. Otherwise it comes from the
        // current state's context.
        int version = 0;
        if (getCurrentState() != null) {
            version = getCurrentState().getContext().getVersion();
        }
        // Every input is read under this monitor at call time. Maps from getters such as
        // getAttributes and getFlags are read-only views.
        return new EvalContext(config,
                getAttributes(),
                this.getDeviceAttributes(),
                getFlags(),
                getPendingPayloads(),
                getTags(),
                sessionTracker.getSettings(),
                version);
    }

    public synchronized void addParticipant(Long id) {
        try {
            if (shutdown) {
                return;
            }
            // Adding an id that is already present changes nothing in the set, but a refresh and a
            // persist still follow.
            participants.add(id);
            // Empty maps leave the stored attributes as they are, so this refresh re-evaluates
            // only because the participant set changed. It runs before persistParticipants.
            refreshExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
            persistParticipants();
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public void forceRefresh() {
        try {
            if (shutdown) {
                return;
            }
            // This method is not synchronized. It checks the flag and then asks the results
            // manager to revert.
            resultsManager.revert();
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public synchronized void removeParticipant(Long id) {
        try {
            if (shutdown) {
                return;
            }
            // Removing an absent id is harmless, but it still triggers a refresh and a persist.
            participants.remove(id);
            refreshExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
            persistParticipants();
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public synchronized void clearParticipants() {
        try {
            if (shutdown) {
                return;
            }
            // The set is emptied in place, so later refreshes and persists see no participants.
            participants.clear();
            refreshExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
            persistParticipants();
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public synchronized void addObserver(Listener listener) {
        observers.add(listener);
    }

    public synchronized void addTracker(EventTracker tracker) {
        trackers.add(tracker);
    }

    public synchronized void persistParticipants() {
        try {
            if (shutdown) {
                return;
            }

            ConfigSource lastState = configStore.getSource();
            // Participants can be stored only once a source exists. Until then, this logs a
            // warning and skips the store.
            if (lastState == null) {
                Logger.warn(logTag, STRINGS[58]);
                return;
            }
            // Builds the new source from the stored one plus the current participant set, then
            // writes it back through the config store.
            ConfigSource newState = lastState.withParticipants(participants);
            configStore.store(newState);
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public synchronized void persistDeviceState() {
        try {
            if (shutdown) {
                return;
            }

            ConfigSource last = configStore.getSource();
            if (last == null) {
                Logger.warn(logTag, STRINGS[19]);
                return;
            }
            // Stores a new timer from the factory on the last source. With no source, this only
            // logs a warning.
            ConfigSource next = last.withTimer(timerFactory.newTimer());
            configStore.store(next);
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public synchronized Long getLatestEntryId() {
        ConfigSource state = configStore.getSource();
        try {
            // Returns null when nothing has been stored yet.
            return (state != null ? state.getLatestEntryId() : null);
        } catch (RuntimeException e) {
            throw e;
        }
    }

    void incrementCounter(Integer count) {
        try {
            Logger.debug(logTag, STRINGS[30] + count);
            // If the call arrives off the dispatcher thread and the bridge exists, it is forwarded
            // to the dispatcher and this call returns. The counter is then changed only on that
            // thread.
            if (!settings.getDispatcher().isCurrentThread() && pendingCallback != null) {
                pendingCallback.invoke(STRINGS[31], count);
                return;
            }
            // Deltas may be negative. For example, +1 followed by -1 brings the total back to 0,
            // and that triggers the resume below.
            this.pendingCount = pendingCount + count;
            Logger.debug(logTag, STRINGS[29] + pendingCount);
            if (pendingCount == 0) {
                synchronized (this) {
                    // The resume runs under the monitor, because the results manager is otherwise
                    // used only from synchronized methods.
                    resultsManager.onResume();
                }
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public void registerCallback(CallbackQueue queue) {
        // Registers one QueueCallback bound to this manager with the given queue.
        queue.register(new QueueCallback(this));
    }

    public void addPendingEvents(List<PendingEvent> newEvents) {
        try {
            if (shutdown) {
                return;
            }
            // After the shutdown check, the events are passed straight to the recorder with no
            // extra locking here.
            eventRecorder.addEvents(newEvents);
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public void removePendingEvents(List<PendingEvent> events) {
        try {
            if (shutdown) {
                return;
            }
            eventRecorder.removeEvents(events);
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public NamedVariable getVariant(String name) {
        try {
            // The shutdown check runs before the monitor is taken, so a shut-down manager returns
            // null without locking.
            if (shutdown) {
                return null;
            }
        } catch (RuntimeException e) {
            throw e;
        }
        Long id = null;
        try {
            synchronized (this) {
                ResultsSnapshot snapshot = getSnapshot();
                if (snapshot == null) {
                    return null;
                }
                // The experiment id is captured before choosing a variable. Trackers are then
                // notified for any name tied to an experiment, even when the value comes from the
                // fallback map.
                id = snapshot.getExperimentIds().get(name);
                NamedVariable result = snapshot.getVariables().get(name);
                if (result != null) {
                    return result;
                }
                // Fallback variables are used only when no live variable exists. They are logged
                // with a different warning for booleans than for other types. The method returns
                // null when the name is in neither map.
                NamedVariable gatekeeper = snapshot.getFallbackVariables().get(name);
                if (gatekeeper != null) {
                    if (gatekeeper instanceof BoolVariable) {
                        Logger.warn(logTag, STRINGS[6] + Constants.quote(name) + STRINGS[4]);
                    } else {
                        Logger.warn(logTag, STRINGS[5] + Constants.quote(name) + STRINGS[7]);
                    }
                }
                return gatekeeper;
            }
        } finally {
            // This runs after the synchronized block has been exited, so trackers are called
            // without holding the monitor.
            if (id != null) {
                notifyEnrollment(id);
            }
        }
    }

    private void notifyEnrollment(long experimentId) {
        // Iterates the copy-on-write list, so trackers added during notification do not disturb
        // the loop.
        for (EventTracker tracker : trackers) {
            tracker.onEnrolled(experimentId);
        }
    }

    private void notifyEvent(String name, EventType type, Map<String, Object> details) {
        for (EventTracker tracker : trackers) {
            tracker.onEvent(name, type, details);
        }
    }

    private synchronized void updateExperimentRun(Long id, boolean value) {
        try {
            ResultsSnapshot snapshot = getSnapshot();
            if (snapshot == null) {
                return;
            }

            // The experiment is looked up in the snapshot's source context, not in the results
            // manager's current state.
            ExecutorContext context = snapshot.getSource().getContext();
            if (context instanceof MetaData) {
                ExperimentInfo info = ((MetaData) context).getExperiment(id);
                // The reflective hook fires only when the run flag is true. The run listener is
                // told about both true and false.
                if (value) {
                    invokeReflectionListener(info);
                }
                if (runListener != null && info != null) {
                    // The listener is called on the task queue, so user code never runs while this
                    // monitor is held.
                    executor.execute(new AbTestRunnable(this, info, value));
                }
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    void notifyRunListener(ExperimentInfo info, boolean value) {
        Apptimize.OnExperimentRunListener listener;
        // The listener reference is read under the monitor, but the callback is invoked after the
        // monitor is released.
        synchronized (this) {
            listener = runListener;
        }
        try {
            if (listener != null) {
                listener.onExperimentRun(info.getName(), info.getVariantName(), value);
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public synchronized void markParticipated(String name) {
        try {
            if (shutdown) {
                return;
            }
            ResultsSnapshot snapshot = getSnapshot();
            if (snapshot == null) {
                return;
            }
            Long id = snapshot.getExperimentIds().get(name);
            if (id == null) {
                return;
            }

            // Only a live variable counts; a name served from the fallback map is not marked. The
            // experiment must also exist in the current state.
            if (snapshot.getVariables().containsKey(name) && findExperiment(id) != null) {
                // The variant cache decides whether this run should be reported as true. Its
                // result is passed on to the listeners.
                boolean shouldAnnotate = variantCache.markRun(id, findExperiment(id).getPhase());
                updateExperimentRun(id, shouldAnnotate);
                // The recording steps below run only the first time an id is seen since the last
                // update. Later calls only notify run listeners.
                if (flushedIds.add(id)) {
                    stateSyncer.removeEntry(id);
                    eventRecorder.recordEnrollment(getExperimentData(id));
                    storeVariantMarker(id);
                    uploader.scheduleUpload();
                }
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    private ExperimentInfo findExperiment(long id) {
        // Returns null when there is no current state, when its context is not MetaData, or when
        // the id is unknown.
        ConfigSource state = resultsManager.currentState();
        try {
            if (state == null) {
                return null;
            }
            ExecutorContext context = state.getContext();
            if (!(context instanceof MetaData)) {
                return null;
            }
            MetaData metaData = (MetaData) context;
            return metaData.getExperiment(id);
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * Callers must first make sure findExperiment returns non-null, because the result is
     * dereferenced without a check. The method packs the id, cycle and phase into a TimeRange.
     */
    final TimeRange getExperimentData(long id) {
        ExperimentInfo e = findExperiment(id);
        return new TimeRange(e.getId(), e.getCycle(), e.getPhase());
    }

    private void storeVariantMarker(long id) {
        try {
            ExperimentInfo e = findExperiment(id);
            // Experiments with phase -1 get no marker.
            if (e.getPhase() != -1) {
                // Two INTERNAL keys are built. One pairs the experiment id with its cycle. The
                // other pairs the test id with the cycle. getTestInfos reads the first key back.
                String enrollmentKey = String.valueOf(id) + "" + e.getCycle();
                String pageKey = String.valueOf(e.getTestId()) + "" + e.getCycle();

                // If either key is missing, both are written with the current phase.
                if (attributeStore.get(AttributeScope.INTERNAL, enrollmentKey) == null || attributeStore.get(AttributeScope.INTERNAL, pageKey) == null) {
                    Logger.verbose(logTag, STRINGS[40] + enrollmentKey + STRINGS[39] + pageKey + STRINGS[38] + String.valueOf(e.getPhase()));
                    // Writes go through setAttributeFor in the INTERNAL scope, and setAttributes
                    // never refreshes for that scope, so storing markers does not re-evaluate
                    // experiments.
                    setAttributeFor(AttributeScope.INTERNAL, enrollmentKey, new Integer(e.getPhase()));
                    setAttributeFor(AttributeScope.INTERNAL, pageKey, new Integer(e.getPhase()));
                } else {
                    Logger.verbose(logTag, STRINGS[37]);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public void enrollParticipant(long id) {
        try {
            if (shutdown) {
                EventLog.record(STRINGS[15] + id);
                return;
            }
            EventLog.record(STRINGS[14] + id);
            synchronized (this) {
                // A repeat enrollment since the last update only re-notifies run listeners with
                // false, and only for active participants. It returns before the finally block, so
                // trackers are not notified.
                if (!flushedIds.add(id)) {
                    EventLog.recordFormatted(STRINGS[18], id);
                    if (getParticipants().contains(id)) {
                        EventLog.recordFormatted(STRINGS[17], id);
                        updateExperimentRun(id, false);
                    }
                    return;
                }
            }
            try {
                synchronized (this) {
                    // The pending entry is removed even for ids that are not active participants.
                    // An upload is also scheduled in every case.
                    stateSyncer.removeEntry(id);
                    // The participant check uses the results manager's active keys, not the
                    // participants field.
                    if (getParticipants().contains(id) && findExperiment(id) != null) {
                        EventLog.recordFormatted(STRINGS[16], id);
                        eventRecorder.recordEnrollment(getExperimentData(id));
                        boolean shouldAnnotate = variantCache.markRun(id, findExperiment(id).getPhase());
                        updateExperimentRun(id, shouldAnnotate);
                        storeVariantMarker(id);
                    }
                    uploader.scheduleUpload();
                }
            } finally {
                // Trackers are notified after the monitor is released, even if the recording above
                // throws.
                notifyEnrollment(id);
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public void trackValue(String name, double value) {
        try {
            if (shutdown) {
                return;
            }

            synchronized (this) {
                // The metric is recorded with the given value. The event details carry that value
                // under a single key.
                stateSyncer.recordMetric(name, value);
                Map<String, Object> details = new HashMap<>();
                details.put(STRINGS[57], value);
                eventRecorder.recordEvent(name, EventType.CUSTOM, details);
                notifyEvent(name, EventType.CUSTOM, details);
                uploader.scheduleUpload();
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public void trackEvent(String name) {
        try {
            if (shutdown) {
                return;
            }
            synchronized (this) {
                // A plain event counts as 1.0 in the metric, and its recorded details map is
                // empty.
                stateSyncer.recordMetric(name, 1.0);
                Map<String, Object> details = new HashMap<>();
                eventRecorder.recordEvent(name, EventType.CUSTOM, details);
                notifyEvent(name, EventType.CUSTOM, details);
                uploader.scheduleUpload();
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public void trackCustomEvent(String name, EventType type, Map<String, Object> details) {
        try {
            if (shutdown) {
                return;
            }
            if (name == null) {
                // A null name is rejected before any tracker or recorder sees the event.
                throw new NullPointerException(STRINGS[22]);
            }
            // Trackers are notified before the monitor is taken, unlike in trackValue, where they
            // are called inside it.
            notifyEvent(name, type, details);
            synchronized (this) {
                // SYSTEM and INTERNAL events are recorded but add nothing to the metrics.
                if (type != EventType.SYSTEM &&
                        type != EventType.INTERNAL) {
                    // The metric key is the type's prefix followed by the composed event name. If
                    // no detail parts are present, the key is just the prefix.
                    stateSyncer.recordMetric(type.getV3Prefix() + buildEventName(name, type, details), 1.0);
                }
                eventRecorder.recordEvent(name, type, details);
                uploader.scheduleUpload();
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    private static String buildEventName(String name, EventType type, Map<String, Object> details) {
        // Only INTERACTION and SCREEN events get a name built from their details. Every other type
        // keeps the given name.
        if (type == EventType.INTERACTION || type == EventType.SCREEN) {
            String eventName = "";

            if (details.containsKey(STRINGS[56])) {
                eventName += details.get(STRINGS[45]);
            }

            // At most one of these two middle parts is appended, selected by comparing a detail
            // value against a fixed string.
            if (STRINGS[49].equals(details.get(STRINGS[54]))) {
                if (details.containsKey(STRINGS[44])) {
                    // Join text is added only when something has already been appended, so the
                    // name never starts with a joiner.
                    if (eventName.length() > 0) {
                        eventName += STRINGS[48];
                    }
                    eventName += details.get(STRINGS[46]);
                }
            } else if (STRINGS[42].equals(details.get(STRINGS[55])) && details.containsKey(STRINGS[50])) {
                if (eventName.length() > 0) {
                    eventName += STRINGS[52];
                }
                eventName += details.get(STRINGS[41]);
            }

            // The last part is appended with a joiner when the name already has content, and bare
            // otherwise.
            if (details.containsKey(STRINGS[43])) {
                if (eventName.length() > 0) {
                    eventName += STRINGS[53] + details.get(STRINGS[47]) + "";
                } else {
                    eventName += details.get(STRINGS[51]);
                }
            }

            return eventName;
        } else {
            return name;
        }
    }

    public void storeAttributes(String name, Map<String, Object> details) {
        try {
            if (shutdown) {
                return;
            }
            synchronized (this) {
                // Attributes are recorded as a named entry and an upload is scheduled. Sync
                // metrics are not touched.
                eventRecorder.recordAttributes(name, details);
                uploader.scheduleUpload();
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public void trackSimpleEvent(String name) {
        try {
            if (shutdown) {
                return;
            }
            Map<String, Object> details = new HashMap<>();
            notifyEvent(name, EventType.CUSTOM, details);
            synchronized (this) {
                // Counts as one occurrence in the metric. Trackers were already notified outside
                // the monitor.
                stateSyncer.recordMetric(name, 1.f);
                eventRecorder.recordEvent(name, EventType.CUSTOM, details);
                uploader.scheduleUpload();
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public void trackMetric(String name, double value) {
        try {
            if (this.shutdown) {
                return;
            }
            synchronized (this) {
                // Uses adjustMetric instead of recordMetric. The details carry the value under
                // their own key.
                this.stateSyncer.adjustMetric(name, value);
                HashMap details = new HashMap();
                details.put(STRINGS[32], value);
                this.eventRecorder.recordEvent(name, EventType.CUSTOM, details);
                this.notifyEvent(name, EventType.CUSTOM, details);
                this.uploader.scheduleUpload();
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }


    public void sendPendingEvents() {
        if (shutdown) {
            return;
        }
        ConfigSource current;
        SyncState state;
        Map<String, Object> userAttributes;
        Map<String, Object> deviceAttributes;
        List batch;
        List events;
        long version;
        // All inputs are captured under the monitor so they are consistent with each other. The
        // network upload below then runs without holding the monitor.
        synchronized (this) {
            current = resultsManager.currentState();
            if (current == null) {
                Logger.info(logTag, STRINGS[20]);
                return;
            }
            state = stateSyncer.getState();
            userAttributes = attributeStore.getUserAttributes();
            deviceAttributes = attributeStore.getAttributes();
            version = stateSyncer.getVersion();
            events = eventRecorder.getPendingEvents();
            // The upload batch comes only from a MetaData context. If there is no batch, or it is
            // empty, the method logs and stops before any network call.
            batch = current.getContext() instanceof MetaData ? ((MetaData) current.getContext()).getUploadBatch() : null;
            if (batch == null || batch.size() == 0) {
                Logger.info(logTag, STRINGS[21]);
                return;
            }
        }

        // getSnapshot briefly takes the monitor again. The upload itself happens outside it.
        HttpURLConnection connection = uploader.upload(batch, current, state, userAttributes, deviceAttributes, version, events, getSnapshot());

        // Only a non-null connection merges the captured state into the syncer and reports the
        // sent events to the recorder. A null connection leaves both as they were.
        if (connection != null) {
            stateSyncer.mergeState(state);
            eventRecorder.onUploaded(events, connection);
        }
    }

    public synchronized void shutdown() {
        // The flag is set first, so later entry points return early while the collaborators shut
        // down.
        shutdown = true;
        eventRecorder.shutdown();
        stateSyncer.shutdown();
        uploader.shutdown();
    }

    public synchronized List<ExperimentGroup> getExperimentList() {
        if (this.shutdown) {
            // Returns a new empty list both after shutdown and when no snapshot exists yet.
            return new ArrayList<ExperimentGroup>();
        }

        ResultsSnapshot r = resultsManager.getSnapshot();
        if (r == null) {
            return new ArrayList<>();
        }
        return r.getExperimentGroups();
    }

    public synchronized ConfigSource getCurrentState() {
        return resultsManager.currentState();
    }

    public synchronized void setAttribute(String name, Object value) {
        setAttributeFor(AttributeScope.USER, name, value);
    }

    public synchronized void setAttributeFor(AttributeScope type, String name, Object value) {
        // Wraps the single name and value in a map so both paths share setAttributes.
        setAttributes(type, new SingleAttributeMap(this, name, value));
    }

    public synchronized void setAttributes(AttributeScope type, Map<String, Object> attributes) {
        try {
            if (shutdown) {
                return;
            }
            // A refresh happens only when the store reports a change, the scope is not INTERNAL,
            // and the current state has a MetaData context.
            if (attributeStore.putAll(type, attributes)) {
                ConfigSource current = resultsManager.currentState();
                if (type != AttributeScope.INTERNAL &&
                        current != null &&
                        current.getContext() instanceof MetaData) {
                    refreshExperimentsWithCallback(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(), new AttributesSetCallback(this));
                }
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public synchronized void removeAttributes(AttributeScope type) {
        try {
            if (shutdown) {
                return;
            }
            // Clearing always triggers a refresh when a MetaData state exists, even if the scope
            // was already empty.
            attributeStore.clear(type);
            ConfigSource current = resultsManager.currentState();
            if (current != null && current.getContext() instanceof MetaData) {
                refreshExperimentsWithCallback(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(), new AttributesRemovedCallback(this));
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }


    // Looks up an optional external listener class and its two static hooks via reflection.
    private synchronized void initReflection() {
        try {
            // If the class is absent, the method only logs verbosely. If the class exists but a
            // hook is missing, it warns. In that case the first handle may stay set while the
            // second stays null.
            Class<?> listenerClass = Class.forName(STRINGS[23]);
            onExperimentRunMethod = listenerClass.getDeclaredMethod(STRINGS[24], String.class, Map.class);
            setParticipantsMethod = listenerClass.getDeclaredMethod(STRINGS[28], String.class, String[].class);
            Logger.verbose(logTag, STRINGS[25]);
        } catch (ClassNotFoundException e) {
            Logger.verbose(logTag, STRINGS[26]);
        } catch (NoSuchMethodException e) {
            Logger.warn(logTag, STRINGS[27]);
        }
    }

    public synchronized void invokeReflectionListener(ExperimentInfo info) {
        // All three must hold: both hooks found and reflection enabled. Otherwise the call does
        // nothing.
        if (onExperimentRunMethod != null && setParticipantsMethod != null && reflectionEnabled) {
            try {
                String label = STRINGS[12];
                String experimentName = info.getName();
                String variantName = info.getVariantName();

                Map<String, String> properties = new HashMap<>();
                properties.put(STRINGS[8], info.getName());
                properties.put(STRINGS[13], info.getVariantName());
                properties.put(STRINGS[10], experimentName + "" + variantName);
                // Both hooks are static methods invoked with a null target. The first receives the
                // label and a map holding the experiment name, the variant name and the two
                // combined.
                onExperimentRunMethod.invoke(null, label, properties);

                // The second hook gets one combined name-and-variant string for each test the user
                // has participated in, collected from getTestInfos.
                Map<String, ApptimizeTestInfo> metadata = getTestInfos();
                ArrayList<String> result = new ArrayList<>();
                for (String testName : metadata.keySet()) {
                    ApptimizeTestInfo testInfo = metadata.get(testName);
                    if (testInfo.userHasParticipated()) {
                        String key = testInfo.getTestName() + "" + testInfo.getEnrolledVariantName();
                        result.add(key);
                    }
                }

                setParticipantsMethod.invoke(null, label, result.toArray(new String[result.size()]));
            } catch (IllegalAccessException e) {
                Logger.warn(logTag, STRINGS[9]);
            } catch (InvocationTargetException e) {
                Logger.warn(logTag, STRINGS[11]);
            }
        }
    }

    public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {
        Map<String, ApptimizeTestInfo> values = new HashMap<>();
        ConfigSource state = resultsManager.currentState();
        if (state == null) {
            return Collections.unmodifiableMap(values);
        }
        ExecutorContext context = state.getContext();
        if (!(context instanceof MetaData)) {
            return Collections.unmodifiableMap(values);
        }
        MetaData metaData = (MetaData) context;

        // Maps experiment ids to enrollment times in milliseconds. Ids not in the map get a null
        // enrollment date.
        Map<Long, Long> seriesAttrs = variantCache.getEnrollmentTimes();

        for (Long experimentId : getParticipants()) {
            ExperimentInfo obj = metaData.getExperiment(experimentId);
            // Active ids that the current metadata does not describe are skipped with a warning.
            if (obj == null) {
                Logger.warn(logTag, STRINGS[60] + experimentId + STRINGS[59]);
                continue;
            }

            Date series = null;
            if (seriesAttrs.containsKey(experimentId)) {
                series = new Date(seriesAttrs.get(experimentId));
            }

            Date converted = null;
            if (obj.getStartTime() != null) {
                converted = new Date(obj.getStartTime());
            }
            String enrollmentKey = String.valueOf(experimentId) + "" + obj.getCycle();
            // Reads the INTERNAL marker that storeVariantMarker wrote, and defaults to 0 when it
            // is absent.
            Object turns = attributeStore.get(AttributeScope.INTERNAL, enrollmentKey);
            if (turns == null) {
                turns = 0;
            }

            ApptimizeTestInfo info = new ApptimizeTestInfo(obj.getName(), obj.getTestId(), obj.getVariantName(), experimentId, converted, series, variantCache.hasParticipated(experimentId), obj.getCycle(), obj.getPhase(), (Integer) turns);
            // Results are keyed by experiment name, so two ids sharing a name keep only the later
            // one.
            values.put(obj.getName(), info);
        }
        return Collections.unmodifiableMap(values);
    }

    public synchronized Map<Long, Map<String, Object>> getExperimentMaps() {
        Map<Long, Map<String, Object>> values = new HashMap<>();
        ConfigSource state = resultsManager.currentState();
        if (state == null) {
            return Collections.unmodifiableMap(values);
        }
        ExecutorContext context = state.getContext();
        if (!(context instanceof MetaData)) {
            return Collections.unmodifiableMap(values);
        }

        MetaData metaData = (MetaData) context;
        // Unlike getTestInfos, this covers every experiment in the metadata, whether or not the
        // user is participating. Each entry holds the id, variant name, test id and name.
        for (ExperimentInfo obj : metaData.getExperiments()) {
            Map<String, Object> m = new HashMap<>();
            m.put(STRINGS[2], obj.getId());
            m.put(STRINGS[1], obj.getVariantName());
            m.put(STRINGS[3], obj.getTestId());
            m.put(STRINGS[0], obj.getName());
            values.put(obj.getId(), Collections.unmodifiableMap(m));
        }

        return Collections.unmodifiableMap(values);
    }

    public String getUserId() {
        return userId;
    }

    public void setRunListener(Apptimize.OnExperimentRunListener listener) {
        this.runListener = listener;
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.add(listener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.remove(listener);
    }

    final synchronized Set<Long> getParticipants() {
        // Returns the results manager's active keys, which can differ from the participants field
        // that refreshes use.
        return resultsManager.activeKeys();
    }

    public synchronized ValueResolver getConfig() {
        return config;
    }

    public synchronized ResultsSnapshot getSnapshot() {
        return resultsManager.getSnapshot();
    }

    public synchronized Map<String, Object> getAttributes() {
        // Returned as a read-only view of the store's merged attributes. getDeviceAttributes below
        // is returned without wrapping.
        return Collections.unmodifiableMap(attributeStore.getAttributes());
    }

    public synchronized Map<String, Object> getDeviceAttributes() {
        return attributeStore.getDeviceAttributes();
    }

    public synchronized Map<String, Object> getAttributesFor(AttributeFilter metadata) {
        return attributeStore.getAttributesFor(metadata);
    }

    public synchronized Map<String, Object> getAttributesForType(AttributeScope type) {
        return attributeStore.getAttributesOf(type);
    }

    public synchronized Map<String, Boolean> getFlags() {
        return Collections.unmodifiableMap(featureFlags.getFlags());
    }

    public synchronized Map<String, Set<String>> getTags() {
        return Collections.unmodifiableMap(tagStore.getTags());
    }

    public synchronized List<Map<String, Object>> getPendingPayloads() {
        return Collections.unmodifiableList(pendingStore.getPayloads());
    }
}
