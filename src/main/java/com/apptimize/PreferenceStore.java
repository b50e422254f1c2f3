package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences (SharedPreferences), shared by its processes; writes are committed at once
 * through PrefsCommitTask. It also keeps the process's SessionManager, for the SDK's service.
 */
class PreferenceStore {
    private static final PreferenceStore instance = new PreferenceStore();
    private static volatile SessionManager sessionManager;

    // set by init(): the app runs the SDK in several processes, so re-read what others wrote
    private volatile boolean multiprocess = false;

    static PreferenceStore getInstance() {
        return instance;
    }

    /** Keeps the SessionManager built for this process; the service started here joins it. */
    static void register(SessionManager manager) {
        sessionManager = manager;
        ApptimizeService.attach(manager);
    }

    static SessionManager getSessionManager() {
        return sessionManager;
    }

    /** Multiprocess mode: the preferences are read afresh from the file other processes write. */
    void init(Context context) {
        multiprocess = true;
    }

    @SuppressWarnings("deprecation")
    SharedPreferences preferences(Context context) {
        int mode = multiprocess ? Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE;
        return context.getApplicationContext().getSharedPreferences(PreferenceStore.class.getSimpleName(), mode);
    }

    String getString(Context context, String key, String defaultValue) {
        try {
            return preferences(context).getString(key, defaultValue);
        } catch (ClassCastException e) {
            // blank keys are shared by values of other types
            return defaultValue;
        }
    }

    boolean getBoolean(Context context, String key, boolean defaultValue) {
        try {
            return preferences(context).getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    void putString(Context context, final String key, final String value) {
        run(context, new PreferenceEditor() {
            @Override
            public void edit(SharedPreferences prefs, SharedPreferences.Editor editor) {
                editor.putString(key, value);
            }
        });
    }

    void putBoolean(Context context, String key, boolean value) {
        run(context, new BooleanPrefWriter(this, key, value));
    }

    /** Applies the editor and commits before returning. */
    synchronized void run(Context context, PreferenceEditor editor) {
        new PrefsCommitTask(this, context.getApplicationContext(), editor).run();
    }
}
