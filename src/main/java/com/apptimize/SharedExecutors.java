package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Shared executors of the UI-side parts: background is the SDK's shared pool; images runs the
 * image loader's tasks one after another (its cache folder is made before the first load).
 */
class SharedExecutors {
    static final ExecutorService background = TaskExecutor.backgroundExecutor;

    static final ExecutorService images = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        }
    });
}
