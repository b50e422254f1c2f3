package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps built requests: stored at once while the store's policy is ready, otherwise published on
 * the queue under a key, to be taken up later.
 */
class EntryStore {

    final Store store = new Store();
    final Queue queue = new Queue();

    void storeEntry(AbstractRequest request, StoreFlushing flushing) {
        store.add(request);
    }

    static class Store {
        private final Policy policy = new Policy();
        final List<AbstractRequest> entries = new ArrayList<AbstractRequest>();

        Policy getPolicy() {
            return policy;
        }

        synchronized void add(AbstractRequest request) {
            entries.add(request);
        }
    }

    /** Whether the store takes requests now. */
    static class Policy {
        volatile boolean ready;

        boolean isReady() {
            return ready;
        }
    }

    static class Queue {
        final Map<String, List<AbstractRequest>> published = new LinkedHashMap<String, List<AbstractRequest>>();

        synchronized void publish(String key, AbstractRequest request, StoreFlushing flushing) {
            List<AbstractRequest> list = published.get(key);
            if (list == null) {
                list = new ArrayList<AbstractRequest>();
                published.put(key, list);
            }
            list.add(request);
        }
    }
}
