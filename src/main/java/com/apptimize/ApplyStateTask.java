/*
 * Passes the stored configuration state and ids unchanged to ResultsManager.applyIfNewer, then
 * runs the callback. All fields are set once in the constructor.
 */
package com.apptimize;

import java.util.Set;

/** Processes the stored configuration unless a newer one is active, then runs the callback. */
final class ApplyStateTask implements Runnable {
    final ResultsManager manager;
    final ExecutorContext context;
    final SyncState syncState;
    final ConfigSource source;
    final Set<Long> ids;
    final EvalContext filterState;
    final Runnable callback;

    ApplyStateTask(ResultsManager manager, ExecutorContext context, SyncState syncState, ConfigSource source,
                   Set<Long> ids, EvalContext filterState, Runnable callback) {
        this.manager = manager;
        this.context = context;
        this.syncState = syncState;
        this.source = source;
        this.ids = ids;
        this.filterState = filterState;
        this.callback = callback;
    }

    @Override
    public void run() {
        manager.applyIfNewer(context, syncState, source, ids, filterState);
        // The callback runs whether or not anything was applied, but it is skipped if applyIfNewer
        // throws.
        callback.run();
    }
}
