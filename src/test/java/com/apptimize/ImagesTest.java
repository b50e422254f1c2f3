/*
 * Robolectric tests of image loading and bitmap helpers. setUp starts the SDK with an eight-entry
 * image cache and reaches the loader's in-memory BitmapCache through the private mCallback field.
 * serve publishes a blank PNG of a given size on the test server, and drain waits on the image
 * executor. The tests cover download into memory and disk with reuse of the disk copy, no caching
 * for a missing image or while offline, and one download per URI during prefetch. They also cover
 * the changed-region results of BitmapDiffer and least-recently-used eviction in BitmapCache.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.apptimize.stubs.StubHttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.LinkedHashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    private StubHttpServer server;
    private ImageLoader images;
    private BitmapCache cache;

    @Before
    public void setUp() throws Exception {
        server = new StubHttpServer();
        SdkTestSupport.start(server, "{}",
                SdkTestSupport.options(server).setSetting(ApptimizeOptions.IMAGE_CACHE_ENTRIES, "8"));
        images = Apptimize.images;
        // Reflection ties this setup to the private field name mCallback.
        Field callback = ImageLoader.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        cache = ((BitmapCallback) callback.get(images)).cache;
    }

    @After
    public void tearDown() {
        SdkTestSupport.reset();
        server.close();
    }

    private URI serve(String path, int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The image is blank, so only its width and height are checked later; PNG is lossless and
        // ignores the quality of 100.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.respond(path, 200, "image/png", png.toByteArray());
        return URI.create(server.baseUrl() + path);
    }

    /** Waits until the image loader has run every task given to it so far. */
    private static void drain() throws Exception {
        // Submitting an empty task and waiting on it covers earlier tasks when the executor runs
        // them in order, one at a time.
        SharedExecutors.images.submit(() -> { }).get();
    }

    @Test
    public void loadDownloadsIntoCacheAndDiskThenReadsTheDiskCopy() throws Exception {
        URI uri = serve("/img/a.png", 3, 2);
        images.load(uri, 0);
        drain();
        Bitmap bitmap = cache.get(uri);
        assertEquals(3, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
        assertTrue(new File(ImageLoader.getCacheDir(SdkTestSupport.app()), images.toFileName(uri)).isFile());

        // With memory cleared, the second load must come from the disk copy, so the server still
        // shows one request.
        cache.clear();
        images.load(uri, 1);
        drain();
        assertEquals(3, cache.get(uri).getWidth());
        assertEquals(1, server.received("/img/a.png").size());
    }

    @Test
    public void offlineSkipsDownloadAndNotFoundCachesNothing() throws Exception {
        URI missing = URI.create(server.baseUrl() + "/img/missing.png");
        ShadowLog.clear();
        // A missing image still costs one request, caches nothing and logs under the loader's tag.
        images.load(missing, 0);
        drain();
        assertNull(cache.get(missing));
        assertEquals(1, server.received("/img/missing.png").size());
        assertFalse(ShadowLog.getLogsForTag(ImageLoader.class.getSimpleName()).isEmpty());

        URI uri = serve("/img/b.png", 2, 2);
        Apptimize.setOffline(true);
        SdkTestSupport.await(() -> Apptimize.connectivity.isOffline());
        // Once offline is in effect, a load must not reach the server at all.
        images.load(uri, 0);
        drain();
        assertNull(cache.get(uri));
        assertTrue(server.received("/img/b.png").isEmpty());
    }

    @Test
    public void prefetchLoadsEachUriOnce() throws Exception {
        URI first = serve("/img/1.png", 1, 1);
        URI second = serve("/img/2.png", 2, 2);
        images.prefetch(new LinkedHashSet<>(List.of(first, second)));
        // The second prefetch names the same URIs in reverse order, yet each is requested only
        // once, as the counts below check.
        images.prefetch(new LinkedHashSet<>(List.of(second, first)));
        drain();
        assertEquals(2, cache.get(second).getWidth());
        assertEquals(1, cache.get(first).getWidth());
        assertEquals(1, server.received("/img/1.png").size());
        assertEquals(1, server.received("/img/2.png").size());
    }

    @Test
    public void differGivesWholeFrameThenChangedSquareThenNullForSameFrame() {
        BitmapDiffer differ = new BitmapDiffer();
        Bitmap frame = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        // The first frame has nothing to compare with, so the whole 20 by 10 area is returned.
        assertEquals(new Rect(0, 0, 20, 10), differ.diff(frame));

        Bitmap changed = frame.copy(Bitmap.Config.ARGB_8888, true);
        for (int x = 5; x < 8; x++) {
            for (int y = 4; y < 7; y++) {
                changed.setPixel(x, y, Color.RED);
            }
        }
        // Pixels x 5 to 7 and y 4 to 6 painted red give Rect(5, 4, 8, 7), with right and bottom
        // exclusive; diffing the same frame again returns null.
        assertEquals(new Rect(5, 4, 8, 7), differ.diff(changed));
        assertNull(differ.diff(changed));

        // The same diff is repeated with logging on; the finally block turns the logger flag off
        // again and zeroes Counters.eventCount so later tests start clean.
        Logger.enabled = true;
        try {
            differ.diff(frame);
            assertEquals(new Rect(5, 4, 8, 7), differ.diff(changed));
        } finally {
            Logger.enabled = false;
            Counters.eventCount = 0;
        }
    }

    @Test
    public void bitmapCacheEvictsTheLeastRecentlyUsedEntry() {
        URI first = URI.create("http://host/1.png");
        URI second = URI.create("http://host/2.png");
        BitmapCache small = new BitmapCache(2);
        small.put(first, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        small.put(second, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        small.get(first);
        // Reading first makes second the least recently used, so a third entry in the capacity-two
        // cache evicts second.
        small.put(URI.create("http://host/3.png"), Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888));
        assertTrue(small.containsKey(first));
        assertFalse(small.containsKey(second));
    }
}
