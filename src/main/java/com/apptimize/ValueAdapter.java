package com.apptimize;

/**
 * Handles getting and setting values from a generic source.
 *
 * @param <T> data type of this value
 */
public abstract class ValueAdapter<T> {
    public abstract String getName();

    public abstract T get();

    public abstract void set(T value);

    public boolean isDeferred() {
        return false;
    }
}
