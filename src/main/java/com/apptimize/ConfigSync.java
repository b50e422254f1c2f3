package com.apptimize;

/**
 * A part whose state is mirrored between the app's processes (StateSyncer, ResultsManager), as its
 * EventNotifier's target. Callers use getKey (the state's checksum), update (bring the state up to
 * date before comparing keys) and markEvent (an event was recorded for it in this process).
 * The implementers name the same four operations differently: StateSyncer computeHash/load/flush/upload,
 * ResultsManager checksum/onStart/onStop/onDestroy; each name defaults to its other form, so an
 * implementer overrides one name of each pair.
 */
interface ConfigSync {

    default long getKey() {
        return computeHash();
    }

    default void update() {
        load();
    }

    default void markEvent() {
        flush();
    }

    default long computeHash() {
        return checksum();
    }

    default long checksum() {
        return computeHash();
    }

    default void load() {
        onStart();
    }

    default void onStart() {
        load();
    }

    default void flush() {
        onStop();
    }

    default void onStop() {
        flush();
    }

    default void upload() {
        onDestroy();
    }

    default void onDestroy() {
        upload();
    }
}
