/*
 * Keeps the previous frame's raw pixel bytes so that each new bitmap can be compared byte by byte,
 * returning the bounding rectangle of the changed pixels. diff is the entry point. On the first
 * call, or after a size change, it reseeds the buffers through storeFrame and reports the whole
 * bitmap as changed. Otherwise it copies the new pixels into one buffer, flips the index and scans
 * both buffers in computeDiffRect. The buffers and the index are unsynchronized instance state.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

/**
 * Compares bitmaps and computes the smallest rectangle
 * that contains all of the changed pixels.
 */
public class BitmapDiffer {
    private static final String logTag = BitmapDiffer.class.getSimpleName();
    private ByteBuffer[] buffers = new ByteBuffer[2];
    /**
     * Index of the buffer the next frame is written into; storeFrame puts the seed frame in buffer
     * 0, so the index starts at 1.
     */
    private int bufferIndex = 1;
    private Rect lastRect = new Rect();

    private void storeFrame(Bitmap bitmap) {
        int sizeInBytes = bitmap.getHeight() * bitmap.getRowBytes();
        buffers[0] = ByteBuffer.allocate(sizeInBytes);
        buffers[1] = ByteBuffer.allocate(sizeInBytes);
        bitmap.copyPixelsToBuffer(buffers[0]);
        buffers[0].rewind();
        bufferIndex = 1;
        lastRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    private boolean sameSize(Bitmap bitmap) {
        Rect currRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return (currRect.width() == lastRect.width()) && (currRect.height() == lastRect.height());
    }

    public Rect diff(Bitmap bitmap) {
        Rect rect = null;
        int sizeInBytes = bitmap.getHeight() * bitmap.getRowBytes();
        // Reseeds when no frame is stored yet, when height times row bytes differs from the stored
        // capacity, or when the width or height changed.
        if (buffers[0] == null || sizeInBytes != buffers[0].capacity() || !sameSize(bitmap)) {
            storeFrame(bitmap);
            rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        } else {
            bitmap.copyPixelsToBuffer(buffers[bufferIndex]);
            buffers[bufferIndex].rewind();
            // After the flip, the index names the buffer holding the older frame, so the next call
            // overwrites that buffer and keeps the newest one.
            bufferIndex = 1 - bufferIndex;
            // For example, 400 row bytes and a width of 100 give 4 bytes per pixel.
            int bytesPerPixel = bitmap.getRowBytes() / bitmap.getWidth();
            rect = computeDiffRect(bitmap.getWidth(), bitmap.getHeight(),
                    bitmap.getRowBytes(), bytesPerPixel);
            // The scan leaves both positions at the end, and the next copy writes from the current
            // position.
            buffers[0].rewind();
            buffers[1].rewind();
            if (Logger.enabled) {
                Counters.eventCount++;
            }
        }
        return rect;
    }

    private Rect computeDiffRect(int bitmapWidth, int bitmapHeight,
                                 int stride, int bytesPerPixel) {
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = 0;
        int bottom = 0;

        int length = buffers[0].capacity();
        for (int i = 0; i < length; ++i) {
            byte first = buffers[0].get();
            byte second = buffers[1].get();
            if (first != second) {
                // For example, with a stride of 400 and 4 bytes per pixel, i = 1210 gives y = 3
                // and x = (10) / 4 = 2.
                int x = (i % stride) / bytesPerPixel;
                left = Math.min(x, left);
                right = Math.max(x, right);
                int y = i / stride;
                top = Math.min(y, top);
                bottom = Math.max(y, bottom);
            }
        }

        if (left > right || top > bottom)  {
            return null;  // buffers are identical
        } else  {
            // Converts to Rect's exclusive right and bottom edges, clamped to the bitmap; a single
            // changed pixel at (2, 3) yields Rect(2, 3, 3, 4).
            bottom = Math.min(bitmapHeight, bottom + 1);
            right = Math.min(bitmapWidth, right + 1);
            return new Rect(left, top, right, bottom);
        }
    }
}
