/*
 * Watches for a blocked main thread while the app is in the foreground and formats thread dumps
 * for reporting. The constructor registers with the ActivityTracker and then tracks its callbacks:
 * onActivity starts a WatchdogThread and onBackground interrupts and drops it, so at most one
 * thread runs per instance. buildThreadDump is static. It snapshots every live thread's stack,
 * leaves out the thread passed in and any thread with no frames, orders the rest with
 * ThreadComparator, and joins each thread's description and frames into one string.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.Map;

/**
 * Self-typed base for fluent request builders, where T is the concrete subclass and E is what
 * build() produces. Each setter stores its value and returns self(), so a chain keeps the subclass
 * type to its end.
 */
public abstract class AbstractRequest<T extends AbstractRequest<T, E>, E extends DebugFlags> implements Serializable {

    private static final long serialVersionUID = 0L;

    protected AbstractRequest() {
    }

    /**
     * Must return this same instance typed as T, so that a chain such as
     * setWidth(10).setHeight(20).build() compiles against the subclass.
     */
    protected abstract T self();

    private long width;

    public T setWidth(long width) {
        this.width = width;
        return self();
    }

    private long height;

    public T setHeight(long height) {
        this.height = height;
        return self();
    }

    private long quality;

    public T setQuality(long quality) {
        this.quality = quality;
        return self();
    }

    private long timeout;

    public T setTimeout(long timeout) {
        this.timeout = timeout;
        return self();
    }

    private long retries;

    public T setRetries(long retries) {
        this.retries = retries;
        return self();
    }

    private Map<String, Object> headers;

    /**
     * Keeps the caller's map reference as is, so later changes the caller makes to that map show
     * through getHeaders.
     */
    public T setHeaders(Map<String, Object> headers) {
        this.headers = headers;
        return self();
    }

    /**
     * Subclasses turn the values set so far into the result type E.
     */
    public abstract E build();

    public long getQuality() {
        return quality;
    }

    public long getTimeout() {
        return timeout;
    }

    long getWidth() {
        return width;
    }

    long getHeight() {
        return height;
    }

    long getRetries() {
        return retries;
    }

    Map getHeaders() {
        return headers;
    }
}
