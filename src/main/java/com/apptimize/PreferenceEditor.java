package com.apptimize;

import android.content.SharedPreferences;

/** One change to the SDK's preferences, applied by PrefsCommitTask and committed at once. */
interface PreferenceEditor {

    void edit(SharedPreferences prefs, SharedPreferences.Editor editor);
}
