/*
 * Downloads the configuration JSON from the URL it was built with, either at once on the calling
 * thread (fetch) or on the shared background executor (request). A download or parse failure is
 * logged and ends the fetch with nothing changed. A good body goes first to the InstanceManager in
 * Apptimize.stateCache (when there is one), then through a ResponseHandler, and an event is
 * recorded only if the config field is then non-null.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the configuration from the SDK's server (the address is a setting), parses it through
 * its ResponseHandler and hands the metadata to the ExperimentManager, which computes the results.
 */
class ConfigRequester extends SettingsHolder {
    private final String url;
    private final ExperimentManager manager;

    ConfigRequester(String url, SdkContext context, ExperimentManager manager) {
        this.url = url;
        this.manager = manager;
        // ConfigParser.context is static, so the most recently built requester sets the context
        // used by every later parse.
        ConfigParser.context = context;
    }

    /** Fetches in the background. */
    void request() {
        TaskExecutor.backgroundExecutor.submit(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        });
    }

    void fetch() {
        JSONObject body;
        try {
            URLConnection connection = new URL(url).openConnection();
            // Connect and read each give up after 15 seconds; an expired timeout is an IOException
            // and ends the fetch.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            try {
                // The whole body is read into memory and decoded as UTF-8 before it is parsed as
                // one JSON object.
                body = new JSONObject(new String(ByteUtils.readAll(in), StandardCharsets.UTF_8));
            } finally {
                in.close();
            }
        } catch (IOException | JSONException e) {
            Logger.warn(TAG, e.toString(), e);
            return;
        }
        // The gate is read once into a local, so a null check and its use see the same instance.
        InstanceManager gate = Apptimize.stateCache;
        if (gate != null) {
            gate.applyConfig(body);
        }
        new ResponseHandler(this).set(body);
        // config, held by SettingsHolder, is checked only after the handler has run.
        if (config != null) {
            manager.recordEvent(config, url, null);
        }
    }
}
