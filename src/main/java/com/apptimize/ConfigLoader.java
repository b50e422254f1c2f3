package com.apptimize;

import org.json.JSONObject;

/** Loads a saved configuration state (a ConfigSource stored as JSON) through its ConfigResponseHandler. */
class ConfigLoader {
    static final String TAG = ConfigLoader.class.getSimpleName();
    ConfigSource config;
    private final ConfigResponseHandler handler;

    ConfigLoader(SdkContext env) {
        handler = new ConfigResponseHandler(this, env);
    }

    /** The ConfigSource held by the JSON, or null when it cannot be read (logged). */
    ConfigSource load(JSONObject json) {
        config = null;
        handler.set(json);
        return config;
    }
}
