package com.apptimize;

/** Creates the image loader's disk cache folder. */
class ImageLoaderInitTask implements Runnable {
    final ImageLoader loader;

    ImageLoaderInitTask(ImageLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.ensureCacheDir();
    }
}
