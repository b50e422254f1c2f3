package com.apptimize;

/** Outcome of a sync with the SDK's service (or of a Session start). */
interface ConnectionCallback {
    void onSuccess();

    void onFailure();

    /** A sync that cannot fail (no service to ask) has finished. */
    default void onSyncFinished() {
        onSuccess();
    }
}
