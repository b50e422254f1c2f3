/*
 * Holds a key and a boolean and, when edit is called, writes that boolean under that key into the
 * supplied editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

class BooleanPrefWriter implements PreferenceEditor {
    final String key;
    final boolean value;
    final PreferenceStore store;

    BooleanPrefWriter(PreferenceStore store, String key, boolean value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void edit(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putBoolean(key, value);
    }
}
