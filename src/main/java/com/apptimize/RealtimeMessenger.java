/*
 * Bridges the SDK and a realtime server connection: outgoing JSON is built from the experiment
 * store, the variable registry and caller arguments and handed to the RealtimeClient, while
 * incoming messages arrive in handleMessage and are routed by their type field to the store, the
 * event tracker or a RealtimeListener. The connection lifecycle is driven by three synchronized
 * flags, shutdown, offline mode and connected, which together decide whether the dispatcher is
 * told to connect or is shut down. Messages passed to enqueue wait in a ring buffer until a server
 * message sets the started flag, and are then drained and sent. Message keys, type names and log
 * texts come from a string table built once in the static initializer.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the guts of the realtime SDK. It presents a high-level API
 * that's used by the rest of the SDK to communicate with the server.
 * <p>
 * This class is responsible for sending and receiving JSON messages.
 */
public class RealtimeMessenger implements OfflineListener {

    /**
     * Assigned in the static initializer, after the string table is built, as the class's simple
     * name; it is the tag for every log call here.
     */
    static final String logTag;

    final String apiKey;
    final RealtimeClient dispatcher;
    private final ExperimentManager store;
    private final EventTracker eventTracker;
    final String appVersion;
    final String userId;
    /**
     * Created with a capacity argument of 10; it holds messages given to enqueue before the
     * started flag is set, and sendPending empties it.
     */
    private final RingBuffer<JSONObject> pendingQueue = new RingBuffer<>(10);
    SessionManager settings;
    private boolean offlineMode;
    private boolean started = false;
    /**
     * Starts as true, so a first attachDispatcher call passes autoconnect false until
     * setConnected(false) has run.
     */
    private boolean connected = true;
    private boolean shutdown = false;

    /**
     * Receives callbacks for incoming messages.
     */
    RealtimeListener listener;

    /**
     * Incremented by the constructor only when RealtimeLog.enabled is true, so it counts only
     * instances created while logging is on.
     */
    public static int instanceCount = 0;

    private static final String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // Each entry is decoded once at class load; the rest of the class refers to keys, type
        // names and log texts only by index into strings.
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
        logTag = RealtimeMessenger.class.getSimpleName();
    }

    // Decodes an obfuscated string constant.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // The key cycles with period five over the character position, so position 7 uses the key
        // chosen for 7 % 5 = 2.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 27;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning returns the pooled instance, so equal decoded texts share one String object.
        return new String(chars).intern();
    }

    public RealtimeMessenger(String key, String version, String externalUserId, RealtimeClient dispatcher,
                             ExperimentManager store, EventTracker eventTracker, SessionManager settings,
                             boolean offlineMode) {
        this.apiKey = key;
        this.appVersion = version;
        this.userId = externalUserId;
        this.dispatcher = dispatcher;
        this.store = store;
        this.eventTracker = eventTracker;
        this.settings = settings;
        this.offlineMode = offlineMode;

        // Set up update listener
        store.addObserver(new StoreObserver(this, null));
        if (RealtimeLog.enabled) {
            instanceCount++;
        }
    }

    /**
     * Attaches to the dispatcher; the flag is set while not shut down, online and not connected.
     */
    public synchronized void attachDispatcher() {
        // Autoconnect is true only when not shut down, not offline and not connected; any one of
        // those conditions keeps it false.
        boolean autoconnect = false;
        if (!shutdown && !offlineMode && !connected) {
            autoconnect = true;
        }
        dispatcher.attach(new Wrapper(this, null), autoconnect);
    }

    synchronized void setStarted(boolean started) {
        this.started = started;
    }

    private synchronized boolean isStarted() {
        return started;
    }

    public void attach(StartHook hook) {
        hook.register(new StartCallback(this, null));
    }

    /**
     * Sets the listener for real time communication
     */
    public void setListener(RealtimeListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the connected state for real time communication
     */
    synchronized void setConnected(boolean connected) {
        this.connected = connected;
        // Setting connected to true shuts the dispatcher down; setting it to false goes through
        // dispatchPending, which still does nothing while shut down or offline.
        if (connected) {
            stopDispatcher();
        } else {
            dispatchPending();
        }
    }

    /**
     * Puts Apptimize into an offline state. No communication will be initiated while in offline mode.
     *
     * @param offline true to put library in offline mode, false to put library in online mode.
     */
    public synchronized void setOfflineMode(boolean offline) {
        // Repeating the current mode returns early, so no redundant shutdown or connect call
        // reaches the dispatcher.
        if (offlineMode == offline) {
            return;
        }

        offlineMode = offline;
        if (offline) {
            stopDispatcher();
        } else {
            dispatchPending();
        }
    }

    public synchronized void shutdown() {
        // Once shut down, no further connection attempts are made.
        shutdown = true;
        stopDispatcher();
    }

    /**
     * Stops the dispatcher.
     */
    private void stopDispatcher() {
        dispatcher.shutdown();
    }

    private synchronized void dispatchPending() {
        // The same three conditions as attachDispatcher; connect is called only when none of them
        // holds.
        if (shutdown || offlineMode || connected) {
            return;
        }

        dispatcher.connect();
    }

    /**
     * This method takes the incoming messages and redirects them to the correct methods
     */
    public void handleMessage(JSONObject message, SessionManager sessionManager) {
        // The type is read with optString and compared in turn against string-table entries; a
        // type that matches none falls to the final branch and drops the connection.
        String type = message.optString(strings[30]);
        if (type == null) {
            RealtimeLog.warn(logTag, strings[39]);

            // Drop the connection
            dispatcher.disconnect();
        } else if (type.equals(strings[18])) {
            store.forceRefresh();
            if (listener != null) {
                listener.onRefresh();
            }
        } else if (type.equals(strings[21])) {
            handleLogEvent(message);
        } else if (type.equals(strings[36])) {
            // rejectMessage always throws UnsupportedOperationException, and nothing here catches
            // it, so it propagates to whoever delivered the message.
            rejectMessage(message);
        } else if (type.equals(strings[11])) {
            clearStore();
        } else if (type.equals(strings[17])) {
            // nothing to do for this message type
        } else if (type.equals(strings[38])) {
            eventTracker.onServerRequest();
        } else if (type.equals(strings[12])) {
            if (listener == null) {
                RealtimeLog.info(logTag, strings[19]);
            } else {
                listener.onAppDataUpdated(message);
            }
        } else if (type.equals(strings[33])) {
            if (listener == null) {
                RealtimeLog.info(logTag, strings[28]);
            } else {
                listener.onMetricUpdated(message);
            }
        } else if (type.equals(strings[29])) {
            if (listener == null) {
                RealtimeLog.info(logTag, strings[27]);
            } else {
                listener.onOrphanMetric(message);
            }
        } else if (type.equals(strings[40])) {
            if (listener == null) {
                RealtimeLog.info(logTag, strings[23]);
            } else {
                listener.onEventRegistered(message);
            }
        } else if (type.equals(strings[25])) {
            if (listener == null) {
                RealtimeLog.info(logTag, strings[37]);
            } else {
                listener.onParticipantChanged(message);
                // A participant change is followed by a refresh, so the listener sees the new
                // participant before it reloads.
                listener.onRefresh();
            }
        } else if (type.equals(strings[41])) {
            // The flag is set before the queue is drained, so any enqueue call from this point
            // sends directly instead of buffering.
            setStarted(true);
            RealtimeEvents.onConnected();
            sendPending();
        } else if (type.equals(strings[43])) {
            if (listener == null) {
                RealtimeLog.info(logTag, strings[14]);
            } else {
                listener.onRemoteParticipantChanged(message);
            }
        } else if (type.equals(strings[34])) {
            try {
                // The payload object is parsed, stored as an event, and its participations are
                // reported through sendResults with a context built from the store's current
                // config, attributes, flags, pending payloads and tags.
                MetaData pendingPayload = MetaData.fromJson(message.getJSONObject(strings[31]), sessionManager);
                store.addEvent(pendingPayload);
                sendResults(pendingPayload.getParticipations(), new EvalContext(store.getConfig(),
                        store.getAttributes(),
                        store.getDeviceAttributes(),
                        store.getFlags(),
                        store.getPendingPayloads(),
                        store.getTags(),
                        Settings.DEFAULT,
                        -1));
                return;
            } catch (RuntimeException t) {
                RealtimeLog.error(logTag, strings[26], t);
                return;
            } catch (JSONException e) {
                RealtimeLog.error(logTag, strings[15], e);
            }
        } else if (type.equals(strings[35])) {
            sendVariableKeys();
        } else if (type.equals(strings[42])) {
            // A code field equal to 8 shuts the messenger down for good; any other value only
            // disconnects, which leaves later reconnects possible.
            if (message.optInt(strings[44]) == 8) {
                shutdown();

                String urlSuffix = "";
                // The dispatcher URL is added to the debug text only when it differs from table
                // entry 24.
                if (!strings[24].equals(dispatcher.getUrl())) {
                    urlSuffix = strings[16] + dispatcher.getUrl();
                }

                RealtimeLog.debug(logTag, strings[13] + urlSuffix + strings[20]);
            } else {
                RealtimeLog.info(logTag, strings[22] + message);
                dispatcher.disconnect();
            }
        } else {
            RealtimeLog.info(logTag, strings[32] + message);

            // Unknown message type: drop the connection
            dispatcher.disconnect();
        }
    }

    /**
     * Whether the dispatcher reports being connected.
     */
    public boolean isReady() {
        return dispatcher.isConnected();
    }

    public void sendMessage(JSONObject json) {
        JSONObject message = new JSONObject();
        try {
            // The payload is nested under its own key next to a fixed type field; if JSON building
            // fails, the error is logged and nothing is sent.
            message.put(strings[56], strings[58]);
            message.put(strings[55], json);
            dispatcher.send(message);
        } catch (JSONException e) {
            RealtimeLog.error(logTag, strings[57], e);
        }
    }

    public void enqueue(JSONObject json) {
        // sendAction and sendTimestamp go through here, while sendEvent and sendResults call
        // sendMessage directly and are sent even before start.
        if (isStarted()) {
            sendMessage(json);
        } else {
            pendingQueue.add(json);
        }
    }

    /**
     * Sends the messages queued before start.
     */
    private void sendPending() {
        // Each queued message is wrapped and sent in the order drain returns them.
        for (JSONObject entry : pendingQueue.drain()) {
            sendMessage(entry);
        }
    }

    /**
     * Handles any logging events
     */
    public void handleLogEvent(JSONObject message) {
        try {
            // getString throws JSONException when the field is missing, so a message without a
            // label is logged as an error.
            String label = message.getString(strings[5]);
            RealtimeLog.info(logTag, strings[6] + label);
        } catch (JSONException e) {
            RealtimeLog.error(logTag, strings[4], e);
        }
    }

    private void rejectMessage(JSONObject message) {
        throw new UnsupportedOperationException(strings[63]);
    }

    private void clearStore() {
        store.forceRefresh();
    }

    /**
     * Method to send a custom event and it's custom properties to the dashboard.
     */
    public void sendEvent(String eventName, ReusePolicy reusePolicy, Map<String, Object> customProperties) {
        try {
            JSONObject customEventMessage = new JSONObject();
            customEventMessage.put(strings[46], strings[47]);
            customEventMessage.put(strings[50], eventName);
            customEventMessage.put(strings[49], reusePolicy.getKey());
            // The property map is converted into a nested JSON object under its own key.
            customEventMessage.put(strings[45], new JSONObject(customProperties));
            sendMessage(customEventMessage);
        } catch (JSONException e) {
            RealtimeLog.warn(logTag, strings[48]);
        }
    }

    /**
     * Method to send custom actions to the dashboard
     */
    public void sendAction(String actionId) {
        try {
            JSONObject message = new JSONObject();
            message.put(strings[53], strings[51]);
            message.put(strings[52], actionId);
            enqueue(message);
        } catch (JSONException e) {
            RealtimeLog.warn(logTag, strings[54]);
        }
    }

    /**
     * Queues a timestamp message.
     */
    public void sendTimestamp(long timestamp) {
        try {
            JSONObject message = new JSONObject();
            message.put(strings[66], strings[65]);
            message.put(strings[68], timestamp);
            enqueue(message);
            // The event log entry is written whether the message was buffered or sent.
            EventLog.log(strings[67]);
        } catch (JSONException e) {
            RealtimeLog.warn(logTag, strings[64]);
        }
    }

    /**
     * Method to send results from an experiment variant
     */
    public void sendResults(List<Participation> changed, EvalContext context) {
        try {
            JSONObject base = new JSONObject();
            base.put(strings[0], strings[2]);
            JSONArray updates = new JSONArray();

            for (Participation participation : changed) {
                Long recipeId = participation.getRecipeId();

                // Participations without a recipe id are skipped, so three changes with one null
                // id yield an array of two entries.
                if (recipeId == null) {
                    continue;
                }
                // Each entry keeps this messenger, the recipe id, the participation and the shared
                // evaluation context.
                updates.put(new ResultEntry(this, recipeId, participation, context));
            }
            base.put(strings[3], updates);
            sendMessage(base);
        } catch (JSONException e) {
            RealtimeLog.warn(logTag, strings[1]);
        }
    }

    /**
     * Sends all attribute keys for all types of attributes stored.
     */
    public void sendVariableKeys() {
        try {
            //Create base object
            JSONObject base = new JSONObject();
            // Unlike sendMessage, this object goes to the dispatcher without the envelope and is
            // never queued, even before start.
            base.put(strings[61], strings[59]);
            //Put all the attribute keys together in one array.
            JSONArray array = new JSONArray();
            // Only the keys of the combined attribute map are sent; the values are ignored, and
            // keySet yields each key once.
            for (String key : store.getAttributesFor(AttributeTypes.all()).keySet()) {
                array.put(key);
            }
            base.put(strings[60], array);
            //Send them.
            dispatcher.send(base);
        } catch (JSONException e) {
            RealtimeLog.warn(logTag, strings[62]);
        }
    }

    /**
     * Sends all local Apptimize variables registered to the server.
     */
    public void sendVariables() {
        try {
            //Create base object
            JSONObject base = new JSONObject();
            base.put(strings[9], strings[7]);
            //Put all the variables together in one array.
            JSONArray array = new JSONArray();
            //Go through all variables stored
            Iterator iterator = VariableRegistry.getAll().values().iterator();
            while (iterator.hasNext()) {
                for (ApptimizeVar variable : (List<ApptimizeVar>) iterator.next()) {
                    String name = VariableUtils.getName(variable);
                    Object value = VariableUtils.getValue(variable);
                    // Each variable becomes an entry holding its resolved name and current value.
                    array.put(new VariableEntry(this, variable, name, value));
                }
            }
            base.put(strings[8], array);
            // Sent raw to the dispatcher like sendVariableKeys, bypassing both the envelope and
            // the pending queue.
            dispatcher.send(base);
        } catch (JSONException e) {
            RealtimeLog.warn(logTag, strings[10]);
        }
    }
}
