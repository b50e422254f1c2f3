/*
 * Buffers pending records in one list, each stamped with the wall-clock time of recording; callers
 * take a copy with getPendingEvents, upload it, then drop exactly those entries with onUploaded or
 * removeEvents. Every public method is synchronized on the recorder, so the list and the stopped
 * flag share one lock. After shutdown, new records and re-added events are silently dropped, while
 * removal still works.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Records events, attributes, enrolments and participations until they are uploaded. */
public class EventRecorder {
    /**
     * Kept in insertion order; removal goes through List.removeAll and so matches by equals,
     * removing every equal entry at once.
     */
    private final List<PendingEvent> pending = new ArrayList<>();
    private boolean stopped;

    public synchronized void recordEvent(String name, EventType type, Map<String, Object> details) {
        add(new PendingEvent(PendingEvent.EVENT, name, type, copy(details), null, null, 0, System.currentTimeMillis()));
    }

    public synchronized void recordAttributes(String name, Map<String, Object> details) {
        add(new PendingEvent(PendingEvent.ATTRIBUTES, name, null, copy(details), null, null, 0, System.currentTimeMillis()));
    }

    public synchronized void recordEnrollment(TimeRange variant) {
        add(new PendingEvent(PendingEvent.ENROLLMENT, null, null, null, null, Collections.singletonList(variant), 0,
                System.currentTimeMillis()));
    }

    public synchronized void recordParticipation(Set<Long> ids, List<TimeRange> variants) {
        recordParticipationAt(-1, ids, variants);
    }

    /** The participations as of the given configuration version (-1: not tied to one). */
    public synchronized void recordParticipationAt(int version, Set<Long> ids, List<TimeRange> variants) {
        // ids and variants are copied so that later changes by the caller do not alter the
        // recorded participation.
        add(new PendingEvent(PendingEvent.PARTICIPATION, null, null, null, new HashSet<>(ids), new ArrayList<>(variants),
                version, System.currentTimeMillis()));
    }

    public synchronized void addEvents(List<PendingEvent> events) {
        for (PendingEvent event : events) {
            add(event);
        }
    }

    public synchronized void removeEvents(List<PendingEvent> events) {
        pending.removeAll(events);
    }

    public synchronized List<PendingEvent> getPendingEvents() {
        return new ArrayList<>(pending);
    }

    public synchronized boolean hasPending() {
        return !pending.isEmpty();
    }

    /** What was sent through the connection is no longer pending. */
    public synchronized void onUploaded(List<PendingEvent> events, HttpURLConnection connection) {
        pending.removeAll(events);
    }

    public synchronized void shutdown() {
        stopped = true;
    }

    private void add(PendingEvent event) {
        if (!stopped) {
            pending.add(event);
        }
    }

    /**
     * Copied so that the caller may change its map after recording; null stays null.
     */
    private static Map<String, Object> copy(Map<String, Object> details) {
        return details == null ? null : new HashMap<>(details);
    }
}
