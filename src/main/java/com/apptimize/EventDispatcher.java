package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the StateSyncer's listeners: RESET_EVENTS when it starts (restore the kept state), STATE_EVENTS when its
 * state is flushed (keep it, tell the other processes).
 */
class EventDispatcher {
    static final int STATE_EVENTS = 0;
    static final int RESET_EVENTS = 1;

    /** The key the StateSyncer's state is kept under. */
    static final String STATE_KEY = StateSyncer.class.getName();

    interface Listener {
        void onEvent(SdkHost host, SdkContext context);
    }

    private final SdkHost host;
    private final SdkContext context;
    private final Map<Integer, List<Listener>> listeners = new HashMap<>();
    private boolean started;

    EventDispatcher(StateSyncer syncer, SdkHost host, SdkContext context) {
        this.host = host;
        this.context = context;
    }

    synchronized void register(int kind, Listener listener) {
        List<Listener> list = listeners.get(kind);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(kind, list);
        }
        list.add(listener);
    }

    synchronized void start() {
        started = true;
        fire(RESET_EVENTS);
    }

    synchronized void flushEvents() {
        if (started) {
            fire(STATE_EVENTS);
        }
    }

    synchronized void stop() {
        started = false;
    }

    private void fire(int kind) {
        List<Listener> list = listeners.get(kind);
        if (list == null) {
            return;
        }
        for (Listener listener : list) {
            listener.onEvent(host, context);
        }
    }
}
