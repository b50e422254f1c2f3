package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;

/**
 * The SDK's facade: the app calls setup once, then reaches the SDK's calls through getInstance() and the
 * static calls below. The statics are shared with the SDK's tasks, which take {@link #lock} first.
 */
public class Apptimize {

    /** Told when a test (experiment) is run for the first time or again. */
    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    /** Told each time targeting has been worked out again. */
    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    /** Properties file the app may put in its assets; its keys must be those PropertiesUtils accepts. */
    static final String PROPERTIES_ASSET = "sdk.properties";
    /** Path of the configuration under the server's base URL (SERVER_URL setting). */
    static final String CONFIG_PATH = "/config";

    static final Object lock = new Object();
    static boolean initialized = false;
    static final String logTag = Apptimize.class.getSimpleName();

    // The device gate (built by InitializeRunnable) and the check the tasks make through it.
    static InstanceManager stateCache;
    static final Gate restrictions = new Gate();

    // The session parts, built once by bootstrap().
    static SessionManager sessionManager;

    // What setupInternal built; null until then and after disable().
    static Parts core;
    static ConnectivityMonitor connectivity;
    static ImageLoader images;
    static Binder binder;
    private static PropertiesUtils facade;

    static boolean offline = false;
    // opaque switches, left at their defaults
    static int flowFlag;
    static int loopGuard;

    static {
        bootstrap();
    }

    /** The device gate: true means the call must stop. */
    static final class Gate {
        boolean isRestricted(ApptimizeOptions.LogLevel level, String logTag, String message) {
            return stateCache != null && stateCache.log(level, logTag, message);
        }
    }

    /** The SDK's running parts as the tasks reach them. */
    static final class Parts {
        final ExperimentManager manager;
        final Uploader uploader;
        final RealtimeMessenger messenger;

        Parts(ExperimentManager manager, Uploader uploader, RealtimeMessenger messenger) {
            this.manager = manager;
            this.uploader = uploader;
            this.messenger = messenger;
        }

        void recordGoal(String goalName) {
            manager.trackSimpleEvent(goalName);
        }

        Parts variants() {
            return this;
        }

        /** Forces the variant with this id. */
        void apply(Long variantId) {
            manager.addParticipant(variantId);
        }

        Uploader getEventStore() {
            return uploader;
        }

        OfflineListener getOfflineListener() {
            return messenger;
        }

        void shutdown() {
            manager.shutdown();
            uploader.shutdown();
            if (messenger != null) {
                messenger.shutdown();
            }
        }
    }

    /** Starts the SDK with the default options. */
    public static void setup(Context context, String appKey) {
        setup(context, appKey, new ApptimizeOptions());
    }

    /** Starts the SDK; a second call warns and changes nothing. */
    public static void setup(Context context, String appKey, ApptimizeOptions options) {
        bootstrap();
        DeviceIdentity.init(context);
        new InitializeRunnable(options, context, appKey).run();
    }

    /** The SDK's calls (tests, variables, events, attributes, listeners); null before setup or when the SDK is off. */
    public static PropertiesUtils getInstance() {
        synchronized (lock) {
            return facade;
        }
    }

    /** Records a goal reached by the user. */
    public static void goal(String goalName) {
        post(new GoalTrigger(goalName));
    }

    /** Forces the variant with this id on this device. */
    public static void forceVariant(long variantId) {
        post(new VariantTask(variantId));
    }

    /** Offline, the SDK keeps its results and uses no network until put online again. */
    public static void setOffline(boolean offline) {
        post(new OfflineToggle(offline));
    }

    /** Uploads the pending results now. */
    public static void flush() {
        post(new FlushTask());
    }

    private static void post(Runnable task) {
        sessionManager.getDispatcher().execute(task);
    }

    /** Builds the session parts once; ApptimizeBootstrap.start() calls it before the app's setup. */
    static synchronized void bootstrap() {
        if (sessionManager == null) {
            sessionManager = new ServiceFactory().provide();
        }
    }

    /** The service told this process to stop using the SDK. Idempotent. */
    static void disable() {
        synchronized (lock) {
            if (stateCache != null) {
                stateCache.setEnabled(true);
            }
            if (core != null) {
                core.shutdown();
            }
            core = null;
            facade = null;
        }
    }

    /** The server put this device on its block list (InstanceManager.applyConfig). */
    static void onDeviceBlocked() {
        disable();
    }

    /** The SDK's properties from the app's assets; none when the app has no such file. */
    static Properties loadProperties(Context context) {
        Properties properties = new Properties();
        try {
            InputStream in = context.getAssets().open(PROPERTIES_ASSET);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.verbose(logTag, PROPERTIES_ASSET, e);
        }
        return properties;
    }

    /** Applies the properties that act before the parts exist. */
    static void applyEarlyProperties(Context context, Properties properties) {
        if (PropertiesUtils.isLoggingEnabled(properties)) {
            SdkLog.setLogLevel(ApptimizeOptions.LogLevel.VERBOSE);
        }
    }

    /** Records the start event with the options the app chose. */
    static void trackStartEvent(ApptimizeOptions options, EventType type) {
        if (core == null) {
            return;
        }
        Map<String, Object> details = new HashMap<String, Object>();
        details.put("multiprocess", options.isMultiprocessModeEnabled());
        details.put("visualChanges", options.isVisualChangesEnabled());
        details.put("thirdPartyEvents", options.isThirdPartyEventImportingEnabled());
        details.put("logLevel", options.getLogLevel().name());
        core.manager.trackCustomEvent(type.name(), type, details);
    }

    /** Builds the SDK's parts and connects them. Runs under lock, once. */
    static void setupInternal(Context appContext, String appKey, SdkConfig sdkConfig, ApptimizeOptions options, Properties properties) {
        SessionManager sm = sessionManager;
        sm.storage.sessionState = new SessionState(System.currentTimeMillis());
        if (!options.isMultiprocessModeEnabled()) {
            sm.storage.link = new OfflineEventSink(sm.getHost());
        }
        sm.storage.session = new Session(sm);
        stateCache.flush(sm);
        InstanceManager.cleanOldFiles(appContext, sm);

        String serverUrl = options.getSetting(ApptimizeOptions.SERVER_URL);
        boolean trusted = ConnectivityUtils.isTrustedBuild(appContext, sm);
        boolean paired = ConnectivityUtils.verifyAndSync(appContext, appKey, sdkConfig, new AppSession(serverUrl), sm);

        Map<String, Object> deviceFacts;
        try {
            deviceFacts = JsonUtils.toMap(ConnectivityUtils.buildDeviceInfo(appContext, trusted));
        } catch (JSONException e) {
            throw new InitializationException(e.toString());
        }

        ConnectivityMonitor connectivity = new ConnectivityMonitor(appContext);
        connectivity.setOffline(offline);
        ApptimizeHost configHost = new ApptimizeHost(appContext, "config");
        ApptimizeHost resultsHost = new ApptimizeHost(appContext, "results");
        ApptimizeHost previewHost = new ApptimizeHost(appContext, "preview");
        StateSyncer stateSyncer = new StateSyncer(new SdkHost(appContext), sm);
        SessionTracker sessionTracker = new SessionTracker();
        Uploader uploader = new Uploader(serverUrl);
        ExperimentManager manager = new ExperimentManager(new StateHolder(configHost, sm, false), new EventRecorder(),
                new PendingStore(null), stateSyncer, new AttributeStore(), new FeatureFlagStore(sm),
                new TagStore(sessionTracker, sm), new VariantCache(), null, null, new ValueResolver(deviceFacts),
                appKey, PropertiesUtils.getUserKey(properties), Collections.<String, Object>emptyMap(),
                Collections.<String, Object>emptyMap(), resultsHost, previewHost, new CapabilitiesReporter(),
                uploader, appContext, sm, sessionTracker, PropertiesUtils.isDebugMode(properties), true);

        // activities: variants refreshed on resume, work run on the activity's UI thread
        ActivityEventDispatcher dispatcher = new ActivityEventDispatcher();
        DispatcherHandle handle = dispatcher.createHandle().addCallbacks(new ActivityLifecycleListener(manager));
        // visual changes: the bound view tree of the resumed activity
        if (FeatureSwitches.isVisualChangesEnabled()) {
            BindingRegistry registry = new BindingRegistry();
            ScrollViewHooks.registerScrollHandler(registry);
            binder = new Binder(dispatcher, registry);
            new FragmentTracker(binder, false);
            handle.addCallbacks(binder);
        }
        LifecycleRegistrar.register((Application) appContext, handle);
        if (Boolean.parseBoolean(options.getSetting(ApptimizeOptions.WATCHDOG))) {
            new AnrWatchdog(sm, dispatcher.lifecycleHelper);
        }

        // live link to the dashboard: only for a device paired through the clipboard
        RealtimeMessenger messenger = null;
        String realtimeUrl = options.getSetting(ApptimizeOptions.REALTIME_URL);
        if (realtimeUrl != null && paired) {
            RealtimeClient realtimeClient = new RealtimeClient(realtimeUrl, new SocketFactoryImpl(null), sm);
            messenger = new RealtimeMessenger(appKey, ConnectivityUtils.getAppVersionName(appContext),
                    manager.getUserId(), realtimeClient, manager, uploader, sm, offline);
            messenger.attachDispatcher();
            messenger.attach(new StartHook((Application) appContext));
        }

        if (serverUrl != null) {
            new ConfigRequester(serverUrl + CONFIG_PATH, sm, manager).request();
        }
        String imageCache = options.getSetting(ApptimizeOptions.IMAGE_CACHE_ENTRIES);
        if (imageCache != null) {
            images = new ImageLoader(new BitmapCallback(new BitmapCache(Integer.parseInt(imageCache))), appContext,
                    SharedExecutors.images, connectivity, new ImageCacheIndex());
        }

        Apptimize.connectivity = connectivity;
        core = new Parts(manager, uploader, messenger);
        facade = new PropertiesUtils(manager, null, sm, appContext, appKey, configHost, resultsHost, options, properties);
    }
}
