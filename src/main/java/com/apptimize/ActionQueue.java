/*
 * Runs queued payloads one by one on the main thread through the dispatcher's runLogged. enqueue
 * adds a payload and posts one drain when none is pending. drain keeps polling until the queue is
 * empty, and the empty poll clears the flag so the next enqueue posts again.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Runs queued action payloads in order on the main thread, after the work that queued them, inside the
 * event dispatcher.
 */
public class ActionQueue {

    private final ActivityEventDispatcher dispatcher;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Queue<Runnable> pending = new ArrayDeque<Runnable>();
    private boolean scheduled = false;

    public ActionQueue(ActivityEventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public synchronized void enqueue(Runnable payload) {
        pending.add(payload);
        // Payloads queued while a drain is posted or running join the same loop instead of posting
        // another drain.
        if (!scheduled) {
            scheduled = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    drain();
                }
            });
        }
    }

    void drain() {
        Runnable next;
        while ((next = poll()) != null) {
            dispatcher.runLogged(next);
        }
    }

    private synchronized Runnable poll() {
        Runnable next = pending.poll();
        if (next == null) {
            // Clearing the flag under the same lock as enqueue means a payload either lands before
            // this empty poll and is drained, or after it and posts a new drain.
            scheduled = false;
        }
        return next;
    }
}
