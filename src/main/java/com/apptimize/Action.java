package com.apptimize;

/** A change to run once when a view enters a binding state. */
public class Action {

    private final Runnable payload;

    public Action(Runnable payload) {
        this.payload = payload;
    }

    public Runnable getPayload() {
        return payload;
    }
}
