package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

class PrefsCommitTask implements Runnable {
    PrefsCommitTask(PreferenceStore store, Context appContext, PreferenceEditor modifier) {
        this.processManager = store;
        this.appContext = appContext;
        this.modifier = modifier;
    }

    @Override
    public void run() {
        SharedPreferences prefs = ProcessManager.access$000(processManager, appContext);
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try {
            SharedPreferences.Editor editor = prefs.edit();
            modifier.modify(prefs, editor);
            editor.commit();
        }
        finally {
            StrictMode.setThreadPolicy(old);
        }
    }

    final PreferenceStore processManager;
    final Context appContext;
    final PreferenceEditor modifier;
}
