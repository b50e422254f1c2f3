package com.apptimize;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

/**
 * Which images have been fetched to the disk cache and which are being fetched, so that one URI
 * is downloaded once and other requests for it wait and read the disk copy.
 */
public class ImageCacheIndex {
    private final Set<URI> pending = new HashSet<>();
    private final Set<URI> loaded = new HashSet<>();

    /**
     * True when the URI is being fetched or was fetched already; otherwise the caller takes
     * the fetch over (it is pending until markLoaded).
     */
    public synchronized boolean isPending(URI uri) {
        if (pending.contains(uri) || loaded.contains(uri)) {
            return true;
        }
        pending.add(uri);
        return false;
    }

    public synchronized void awaitPending(URI uri) {
        try {
            while (pending.contains(uri)) {
                wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Ends a fetch of the URI; a URI that was not being fetched is left as it was. */
    public synchronized void markLoaded(URI uri) {
        if (pending.remove(uri)) {
            loaded.add(uri);
            notifyAll();
        }
    }
}
