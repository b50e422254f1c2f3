/*
 * Coalesces upload requests from enrolments and events onto a single daemon worker thread, where
 * the attached ExperimentManager's sendPendingEvents runs. Requests made before attach() or after
 * shutdown() are ignored. upload() serialises the results into one JSON body and posts it to each
 * path of the batch in turn, stopping at the first failure.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the pending results (metric state, events, attributes, enrolments) to the SDK's server by HTTP POST,
 * one request per result path the metadata names, under the server's base address given at start-up.
 * Uploads run one at a time on the uploader's own thread.
 */
public class Uploader implements EventTracker {
    private static final String TAG = Uploader.class.getSimpleName();

    private final String baseUrl;
    /**
     * Daemon thread, so a queued upload does not keep the JVM alive. The single thread runs
     * uploads one after another.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Set while a scheduled run is queued but not yet started, so a burst of events queues just
     * one run.
     */
    private final AtomicBoolean scheduled = new AtomicBoolean(false);
    private volatile ExperimentManager manager;
    private volatile boolean stopped;

    public Uploader(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void attach(ExperimentManager manager) {
        this.manager = manager;
    }

    /** Uploads soon; requests made before the upload starts are served by it. */
    public void scheduleUpload() {
        // Calls are dropped before attach(), after shutdown(), or while a run is already queued.
        if (stopped || manager == null || !scheduled.compareAndSet(false, true)) {
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Cleared before sending, so a request that arrives during the send queues another
                // run instead of being lost.
                scheduled.set(false);
                manager.sendPendingEvents();
            }
        });
    }

    /**
     * Unlike scheduleUpload, every call queues a run of its own.
     */
    public void uploadNow() {
        if (stopped || manager == null) {
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                manager.sendPendingEvents();
            }
        });
    }

    /** The dashboard asked the SDK to talk to its server: upload now. */
    @Override
    public void onServerRequest() {
        uploadNow();
    }

    @Override
    public void onEnrolled(long experimentId) {
        scheduleUpload();
    }

    @Override
    public void onEvent(String name, EventType type, Map<String, Object> details) {
        scheduleUpload();
    }

    public void shutdown() {
        stopped = true;
        // Runs already queued still execute, but no new ones are accepted.
        worker.shutdown();
    }

    /** Posts the results; returns the (last) connection when every path answered 2xx, otherwise null. */
    public HttpURLConnection upload(List batch, ConfigSource source, SyncState state, Map<String, Object> userAttributes,
                                    Map<String, Object> attributes, long version, List events, ResultsSnapshot snapshot) {
        // offline (Apptimize.setOffline or no network): nothing is sent, the results stay pending
        if (baseUrl == null || (Apptimize.connectivity != null && Apptimize.connectivity.isOffline())) {
            // Returning null leaves the results unsent, the same as a failed request.
            Logger.warn(TAG, String.valueOf(baseUrl));
            return null;
        }
        byte[] body;
        try {
            // The body is built once and reused for every path.
            body = buildBody(source, state, userAttributes, attributes, version, events, snapshot).toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            Logger.warn(TAG, String.valueOf(state.getVersion()), e);
            return null;
        }
        HttpURLConnection last = null;
        for (Object path : batch) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Fixed-length streaming sends the exact byte count without buffering the whole
                // body.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
                int code = connection.getResponseCode();
                // Any non-2xx reply abandons the remaining paths and returns null, even after
                // earlier paths succeeded.
                if (code < 200 || code >= 300) {
                    Logger.warn(TAG, baseUrl + path + ' ' + code);
                    return null;
                }
                last = connection;
            } catch (IOException e) {
                Logger.warn(TAG, baseUrl + path, e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // An empty batch also returns null, the same as a failure.
        return last;
    }

    private JSONObject buildBody(ConfigSource source, SyncState state, Map<String, Object> userAttributes,
                                 Map<String, Object> attributes, long version, List events, ResultsSnapshot snapshot)
            throws JSONException {
        JSONObject body = new JSONObject();
        // Reads the attached manager, so upload relies on attach() having run.
        body.put("userId", manager.getUserId());
        body.put("configVersion", source.getContext().getVersion());
        body.put("state", state.toJson());
        body.put("uploadedVersion", version);
        body.put("userAttributes", JsonUtils.toJsonObject(userAttributes));
        body.put("attributes", JsonUtils.toJsonObject(attributes));
        JSONArray eventArray = new JSONArray();
        for (Object event : events) {
            // Each event is cast, so every element must be a PendingEvent.
            eventArray.put(((PendingEvent) event).toJson());
        }
        body.put("events", eventArray);
        // Enrolled ids are included only when a snapshot is given.
        if (snapshot != null) {
            body.put("enrolled", new JSONArray(snapshot.getIds()));
        }
        return body;
    }
}
