package com.apptimize;

import android.content.SharedPreferences;

/**
 * One change to the SDK's preferences, applied by PrefsCommitTask and committed at once.
 * Callers use modify; implementers name it edit (BooleanPrefWriter) or initGuid (InstallIdProvider).
 * An implementer overrides one of edit/initGuid, each of which defaults to the other.
 */
interface PreferenceEditor {

    default void modify(SharedPreferences prefs, SharedPreferences.Editor editor) {
        edit(prefs, editor);
    }

    default void edit(SharedPreferences prefs, SharedPreferences.Editor editor) {
        initGuid(prefs, editor);
    }

    default void initGuid(SharedPreferences prefs, SharedPreferences.Editor editor) {
        edit(prefs, editor);
    }
}
