package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's shared executors, and the dispatcher: the single SDK thread (defaultExecutor) seen as an
 * Executor that can tell whether the caller is on it, post work to a given executor and tell the time.
 */
public class TaskExecutor implements Executor {

    private static final ThreadFactory DAEMON = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        }
    };

    private static volatile Thread defaultThread;

    /** Runs work on the app's main thread. */
    public static final Executor MAIN = new Executor() {
        @Override
        public void execute(Runnable command) {
            new Handler(Looper.getMainLooper()).post(command);
        }
    };

    public static final ExecutorService backgroundExecutor = Executors.newCachedThreadPool(DAEMON);
    public static final ExecutorService backgroundService = backgroundExecutor;
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(DAEMON);
    public static final ExecutorService defaultExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            defaultThread = DAEMON.newThread(r);
            return defaultThread;
        }
    });

    @Override
    public void execute(Runnable command) {
        defaultExecutor.execute(command);
    }

    public boolean isCurrentThread() {
        return Thread.currentThread() == defaultThread;
    }

    public void post(Executor target, Runnable command) {
        target.execute(command);
    }

    public long currentTime() {
        return System.currentTimeMillis();
    }
}
