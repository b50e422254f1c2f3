package com.apptimize;

/** The owner of the view nodes that a NodeRunnable updates (the Binder). */
public interface NodeOwner {
}
