package com.apptimize;

import java.net.URI;

/** Loads one image and hands it to the bitmap cache. */
class ImageLoadTask implements Runnable {
    final ImageLoader loader;
    final URI uri;
    final int index;

    ImageLoadTask(ImageLoader loader, URI uri, int index) {
        this.loader = loader;
        this.uri = uri;
        this.index = index;
    }

    @Override
    public void run() {
        loader.deliver(uri, index);
    }
}
