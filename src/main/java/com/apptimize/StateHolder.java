package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a configuration state (ConfigSource) persisted through its host. A live holder (previews) keeps
 * what is stored in memory until sync() writes it out; the others write through on each store.
 */
public class StateHolder {
    private static final String TAG = StateHolder.class.getSimpleName();

    private final ApptimizeHost host;
    private final SdkContext sdk;
    private final boolean live;
    private ConfigSource source;
    private boolean pending;

    public StateHolder(ApptimizeHost host, SdkContext sdk, boolean live) {
        this.host = host;
        this.sdk = sdk;
        this.live = live;
        this.source = read();
    }

    private ConfigSource read() {
        JSONObject data = host.getData();
        if (data == null) {
            return null;
        }
        try {
            return ConfigSource.fromJson(data, sdk);
        } catch (JSONException e) {
            Logger.warn(TAG, e.getMessage(), e);
        } catch (SdkException e) {
            Logger.warn(TAG, e.getMessage(), e);
        }
        return null;
    }

    private void write() {
        try {
            host.setData(source == null ? null : source.toJson());
            pending = false;
        } catch (JSONException e) {
            Logger.warn(TAG, e.getMessage(), e);
            sdk.getErrorReporter().report(CoreKeys.ERROR, e);
        }
    }

    public synchronized ConfigSource getSource() {
        return source;
    }

    public synchronized void store(ConfigSource source) {
        this.source = source;
        pending = true;
        if (!live) {
            write();
        }
    }

    /** Writes out what was stored since the last write. */
    public synchronized void sync() {
        if (pending) {
            write();
        }
    }

    /** Forgets the state, here and in the host. */
    public synchronized void clear() {
        source = null;
        write();
    }
}
