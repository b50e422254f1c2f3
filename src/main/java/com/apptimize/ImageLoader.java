/*
 * Loads bitmaps by URI in the background and keeps downloaded bytes in a file cache under the
 * app's files directory. Public calls only submit tasks to the executor: the constructor queues an
 * init task, and load and prefetch queue per-URI and bulk tasks. deliver reads a cached file for
 * URIs whose scheme isLocal accepts. Otherwise it downloads the image, writes its raw bytes to the
 * cache file named by toFileName, and decodes it. It records the URI in the cache index and passes
 * any non-null bitmap to the callback. Each disk access loosens the thread's StrictMode policy and
 * restores it in a finally block.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StrictMode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class ImageLoader {

    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    private static final String tag = ImageLoader.class.getSimpleName();

    private BitmapCallback mCallback;
    private ExecutorService executor;
    Context context;
    private final ImageCacheIndex cacheIndex;
    private final ConnectivityMonitor connectivity;

    public ImageLoader(BitmapCallback callback,
                       Context context,
                       ExecutorService executor,
                       ConnectivityMonitor connectivity,
                       ImageCacheIndex cacheIndex) {
        this.mCallback = callback;
        this.context = context;
        this.executor = executor;
        this.connectivity = connectivity;
        this.cacheIndex = cacheIndex;

        // Queued in the constructor, so the init task is submitted before any load or prefetch
        // from this instance.
        executor.submit(new ImageLoaderInitTask(this));
    }

    public void load(URI uri, int index) {
        executor.submit(new ImageLoadTask(this, uri, index));
    }

    /**
     * Tries the cache file first only for URIs isLocal accepts. A miss or a failed decode falls
     * through to download. markLoaded runs on both paths, even when download returns null, but the
     * callback only ever receives a non-null bitmap.
     */
    final void deliver(URI uri, int index) {
        Bitmap bitmap = null;
        if (isLocal(uri)) {
            bitmap = readCachedBitmap(uri);
            if (null != bitmap) {
                cacheIndex.markLoaded(uri);
                mCallback.dispatchBitmap(uri, bitmap, index);
                return;
            }
        }
        // not available locally: download it
        bitmap = download(uri);
        cacheIndex.markLoaded(uri);
        if (bitmap != null)
            mCallback.dispatchBitmap(uri, bitmap, index);
    }

    private Bitmap download(URI uri) {
        // Offline means no attempt at all: the caller gets null and the URI is still marked loaded
        // in deliver.
        if (connectivity.isOffline()) {
            Logger.verbose(tag, STRINGS[0] + uri);
            return null;
        }
        // When the index shows another fetch of this URI as pending, this waits for it and reads
        // the file it wrote instead of opening a second connection.
        if (cacheIndex.isPending(uri)) {
            cacheIndex.awaitPending(uri);
            return readCachedBitmap(uri);
        }

        try {
            URLConnection connection = uri.toURL().openConnection();
            // URLConnection timeouts are in milliseconds, so connecting and each read may take up
            // to 15 seconds.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.connect();
            byte[] image;
            try (InputStream inputStream = new BufferedInputStream(connection.getInputStream())) {
                image = ByteUtils.readAll(inputStream);
            }

            // The bytes go to disk before decoding, so the cache holds them even when
            // BitmapFactory returns null for data it can't decode.
            writeToDisk(uri, image);

            return BitmapFactory.decodeByteArray(image, 0, image.length);
        } catch (MalformedURLException e) {
            Logger.error(tag, STRINGS[3], e);
            return null;
        } catch (SocketTimeoutException e) {
            Logger.warn(tag, STRINGS[2] + uri);
            return null;
        } catch (IOException e) {
            Logger.warn(tag, STRINGS[1], e);
            return null;
        }
    }

    /**
     * Looks up the file named by toFileName in the cache directory. It returns null when the file
     * is absent or when opening or decoding throws, closing the stream on that path. decodeStream
     * itself may also return null for unreadable data.
     */
    public Bitmap readCachedBitmap(URI uri) {
        File file = new File(getCacheDir(this.context), toFileName(uri));

        // allowThreadDiskWrites also permits disk reads, which this method needs on a thread whose
        // policy forbids them.
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try {
            if (!file.exists()) {
                return null;
            }

            InputStream input = null;
            try {
                input = new BufferedInputStream(new FileInputStream(file));
                Bitmap bm = BitmapFactory.decodeStream(input);
                input.close();
                return bm;
            } catch (Exception e) {
                Logger.error(tag, STRINGS[6] + uri, e);
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception ignore) {
                }
                return null;
            }
        } finally {
            // Runs on every exit, including the early null return, so the caller's policy is
            // always put back.
            StrictMode.setThreadPolicy(old);
        }
    }

    /**
     * Overwrites any existing file for the URI. Failures, such as a missing cache directory, are
     * logged rather than thrown, so download still goes on to decode the bytes.
     */
    public void writeToDisk(URI uri, byte[] byteArray) {
        File file = new File(getCacheDir(this.context), toFileName(uri));
        try {
            StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
            try {
                // Closing the channel in try-with-resources also closes the FileOutputStream it
                // came from.
                try (FileChannel channel = new FileOutputStream(file).getChannel()) {
                    channel.write(ByteBuffer.wrap(byteArray));
                }
            } finally {
                StrictMode.setThreadPolicy(old);
            }
        } catch (Exception e) {
            Logger.error(tag, STRINGS[5] + uri, e);
        }
    }

    public boolean isLocal(URI uri) {
        String scheme = uri.getScheme();
        return scheme.equals(STRINGS[8]) || scheme.equals(STRINGS[7]);
    }

    /**
     * The cache is the STRINGS[4] subfolder of getFilesDir. getFilesDir may touch the disk, hence
     * the relaxed policy here too.
     */
    public static File getCacheDir(Context context) {
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try {
            return new File(context.getFilesDir().getPath(), STRINGS[4]);
        } finally {
            StrictMode.setThreadPolicy(old);
        }
    }

    final void ensureCacheDir() {
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
        try {
            // mkdir creates only the last path level and its boolean result is ignored, so an
            // existing directory is fine.
            getCacheDir(context).mkdir();
        } finally {
            StrictMode.setThreadPolicy(old);
        }
    }

    final String toFileName(URI uri) {
        return uri.toString().replace('/', '_');
    }

    public void prefetch(Set<URI> uris) {
        executor.submit(new ImagePrefetchTask(this, uris));
    }

    // strings are stored XOR-ed with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 26;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
