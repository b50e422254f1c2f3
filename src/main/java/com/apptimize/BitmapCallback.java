/*
 * Bridges a bitmap loader to a BitmapCache: dispatchBitmap passes the URI, bitmap and index
 * unchanged to cache.store, with no checks of its own.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * Forwards loaded bitmaps to the bitmap cache.
 */
public class BitmapCallback  {
    final BitmapCache cache;

    BitmapCallback(BitmapCache bitmapCache) {
        cache = bitmapCache;
    }

    public void dispatchBitmap(URI uri, Bitmap bitmap, int index) {
        cache.store(uri, bitmap, index);
    }

}
