package com.apptimize;

import java.net.URI;
import java.util.Set;

/** Loads each image of a set ahead of use (a URI already fetched is read from the disk copy). */
class ImagePrefetchTask implements Runnable {
    final ImageLoader loader;
    final Set<URI> uris;

    ImagePrefetchTask(ImageLoader loader, Set<URI> uris) {
        this.loader = loader;
        this.uris = uris;
    }

    @Override
    public void run() {
        int index = 0;
        for (URI uri : uris) {
            loader.deliver(uri, index++);
        }
    }
}
