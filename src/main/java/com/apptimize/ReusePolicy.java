package com.apptimize;

/** How the dashboard may count a custom event again; sent with the event under its key. */
public class ReusePolicy {
    private final String key;

    public ReusePolicy(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
