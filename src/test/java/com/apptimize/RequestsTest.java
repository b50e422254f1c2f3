/*
 * Tests the request builders. A minimal concrete QueryBuilder checks that each fluent setter lands
 * on the built Query, and StoreFlushTask runs twice on one EntryStore to show that a request is
 * stored when the store's policy is ready and published to the queue when it is not.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

    /**
     * Returning this from self() lets the inherited setters chain while keeping the subclass type.
     */
    static class MyQueryBuilder extends QueryBuilder<MyQueryBuilder> {
        @Override
        protected MyQueryBuilder self() {
            return this;
        }
    }

    @Test
    public void queryBuilderBuildsQueryCarryingCommonSettings() {
        Map<String, Object> headers = Collections.<String, Object>singletonMap("h", 1);
        Query query = new MyQueryBuilder().setWidth(1).setHeight(2).setQuality(3).setTimeout(4)
                .setRetries(5).setHeaders(headers).setLimit(9).build();

        assertEquals(1, query.width);
        assertEquals(2, query.height);
        assertEquals(3, query.quality);
        assertEquals(4, query.timeout);
        assertEquals(5, query.retries);
        // Checked by identity: the built query holds the very map passed in, not a copy.
        assertSame(headers, query.headers);
    }

    @Test
    public void storeFlushTaskStoresWhenReadyElsePublishes() {
        EntryStore entryStore = new EntryStore();
        // A builder serves directly as the request, since QueryBuilder is an AbstractRequest.
        AbstractRequest<?, ?> first = new MyQueryBuilder().setWidth(1);
        AbstractRequest<?, ?> second = new MyQueryBuilder().setWidth(2);

        // With the policy ready, the first request goes into the store's entries and nothing is
        // published.
        entryStore.store.getPolicy().ready = true;
        new StoreFlushTask(entryStore, first, new StoreFlushing()).run();
        assertEquals(Collections.singletonList(first), entryStore.store.entries);
        assertTrue(entryStore.queue.published.isEmpty());

        // With the policy not ready, entries stay unchanged and the second request is published as
        // the only list in the only published entry.
        entryStore.store.getPolicy().ready = false;
        new StoreFlushTask(entryStore, second, new StoreFlushing()).run();
        assertEquals(Collections.singletonList(first), entryStore.store.entries);
        assertEquals(1, entryStore.queue.published.size());
        List<AbstractRequest> published = entryStore.queue.published.values().iterator().next();
        assertEquals(Collections.singletonList(second), published);
    }
}
