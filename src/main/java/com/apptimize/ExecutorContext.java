package com.apptimize;

/** What a piece of work runs for; newer work has a higher version. */
public interface ExecutorContext {
    int getVersion();
}
