package com.apptimize;

/** Something that runs registered callbacks when its moment comes. */
public interface CallbackQueue {
    void register(Runnable callback);
}
