/*
 * Runnable that lets a PreferenceEditor change the SharedPreferences obtained from the store for
 * this context, then commits those changes synchronously while StrictMode allows disk writes.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

class PrefsCommitTask implements Runnable {
    PrefsCommitTask(PreferenceStore store, Context appContext, PreferenceEditor modifier) {
        this.store = store;
        this.appContext = appContext;
        this.modifier = modifier;
    }

    @Override
    public void run() {
        SharedPreferences prefs = store.preferences(appContext);
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try {
            SharedPreferences.Editor editor = prefs.edit();
            // The modifier gets the current prefs to read from and the editor to stage changes in;
            // nothing is saved until commit.
            modifier.edit(prefs, editor);
            // commit blocks until the write finishes; its boolean result is discarded.
            editor.commit();
        }
        finally {
            StrictMode.setThreadPolicy(old);
        }
    }

    final PreferenceStore store;
    final Context appContext;
    final PreferenceEditor modifier;
}
