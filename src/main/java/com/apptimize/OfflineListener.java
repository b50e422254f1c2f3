package com.apptimize;

/** Told when the app switches the SDK's offline mode. */
public interface OfflineListener {
    void setOfflineMode(boolean offline);
}
