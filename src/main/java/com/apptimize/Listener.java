package com.apptimize;

/** An observer told that something changed. */
public interface Listener {
    void handle();
}
