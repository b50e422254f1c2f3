package com.apptimize;

/**
 * A part whose state is mirrored between the app's processes (StateSyncer, ResultsManager), as its
 * EventNotifier's target: computeHash (the state's checksum), load (bring the state up to date before
 * comparing keys), flush (an event was recorded for it in this process) and upload.
 */
interface ConfigSync {

    long computeHash();

    void load();

    void flush();

    void upload();
}
