package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Payloads start-up hands over (for instance from a notification that opened the app) that targeting may look at. */
public class PendingStore {
    private final List<Map<String, Object>> payloads;

    public PendingStore(List<Map<String, Object>> payloads) {
        this.payloads = payloads == null ? new ArrayList<Map<String, Object>>() : new ArrayList<>(payloads);
    }

    public synchronized List<Map<String, Object>> getPayloads() {
        return new ArrayList<>(payloads);
    }
}
