package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/** The in-memory cache of the loaded images, by URI, holding at most the given number. */
public class BitmapCache extends LruCache<URI, Bitmap> {

    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    /** Keeps a bitmap that ImageLoader loaded for the request numbered {@code index}. */
    public synchronized void store(URI uri, Bitmap bitmap, int index) {
        put(uri, bitmap);
    }
}
