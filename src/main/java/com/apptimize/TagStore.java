/*
 * Holds the tags and groups named by the settings that SessionTracker reports, rebuilt after each
 * command passed through the results listener. refresh() swaps in a new unmodifiable map, and runs
 * every registered change listener outside the lock only when the contents differ from the
 * previous map. The time source reads the dispatcher's clock on each call rather than caching it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tags and groups the last processed configuration's settings name; targeting reads them. When new results
 * change them, the change listeners are told.
 */
public class TagStore {
    private final SessionTracker tracker;
    private final SdkContext sdk;
    /**
     * Copy-on-write, so listeners can be added while refresh is iterating.
     */
    private final List<Runnable> changeListeners = new CopyOnWriteArrayList<>();
    /**
     * Starts empty, so the first refresh always counts as a change, even when both lists are null
     * and yield tags and groups as empty sets.
     */
    private Map<String, Set<String>> tags = new HashMap<>();

    public TagStore(SessionTracker tracker, SdkContext sdk) {
        this.tracker = tracker;
        this.sdk = sdk;
    }

    /**
     * Returns the current map itself, which is unmodifiable after the first refresh.
     */
    public synchronized Map<String, Set<String>> getTags() {
        return tags;
    }

    public void addChangeListener(TagChangeListener listener) {
        changeListeners.add(listener);
    }

    /** Runs in the results processing chain; afterwards takes the tags of the settings it produced. */
    public TaskRunner getResultsListener() {
        return new TaskRunner() {
            @Override
            public void execute(ExecutorContext context, Runnable command) {
                // The command runs first, on the caller's thread, so refresh reads the settings it
                // has just produced.
                command.run();
                refresh();
            }

            @Override
            public void executeDelayed(final ExecutorContext context, final Runnable command) {
                // Delayed work moves to the shared background pool, where the same
                // run-then-refresh sequence happens.
                TaskExecutor.backgroundService.submit(new Runnable() {
                    @Override
                    public void run() {
                        execute(context, command);
                    }
                });
            }
        };
    }

    /** The clock rules are evaluated with. */
    public TimeSource getTimeSource() {
        return new TimeSource() {
            @Override
            public long now() {
                return sdk.getDispatcher().currentTime();
            }
        };
    }

    private void refresh() {
        Settings settings = tracker.getSettings();
        Map<String, Set<String>> next = new HashMap<>();
        next.put("tags", toSet(settings.tags));
        next.put("groups", toSet(settings.groups));
        boolean changed;
        synchronized (this) {
            // Map equality compares contents, so settings rebuilt with the same names notify
            // nobody.
            changed = !next.equals(tags);
            tags = Collections.unmodifiableMap(next);
        }
        if (changed) {
            // Listeners run after the lock is released, so a listener can call getTags without
            // blocking.
            for (Runnable listener : new ArrayList<>(changeListeners)) {
                listener.run();
            }
        }
    }

    private static Set<String> toSet(List<String> values) {
        // A null list becomes an empty set, and duplicate names collapse into one entry.
        return values == null ? Collections.<String>emptySet() : Collections.unmodifiableSet(new HashSet<>(values));
    }
}
