package com.apptimize;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One piece of the SDK's state kept as JSON in the preferences under a name. setData keeps the value at once
 * and writes it in the background; getQueue().flush() writes what is still pending now.
 */
public class ApptimizeHost {
    private static final String TAG = ApptimizeHost.class.getSimpleName();

    private final Context context;
    private final String key;
    private JSONObject data;
    private boolean loaded = false;
    private boolean dirty = false;

    public ApptimizeHost(Context context, String key) {
        this.context = context.getApplicationContext();
        this.key = key;
    }

    /** The stored JSON, or null when there is none. */
    public synchronized JSONObject getData() {
        if (!loaded) {
            loaded = true;
            String json = PreferenceStore.getInstance().getString(context, key, null);
            if (json != null) {
                try {
                    data = new JSONObject(json);
                } catch (JSONException e) {
                    Logger.error(TAG, key, e);
                }
            }
        }
        return data;
    }

    /** Keeps the JSON (null removes it); it is written in the background. */
    public synchronized void setData(JSONObject data) {
        this.data = data;
        loaded = true;
        dirty = true;
        TaskExecutor.backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                flush();
            }
        });
    }

    public ApptimizeHost getQueue() {
        return this;
    }

    /** Writes the pending value now. */
    public synchronized void flush() {
        if (!dirty) {
            return;
        }
        dirty = false;
        PreferenceStore.getInstance().putString(context, key, data == null ? null : data.toString());
    }
}
