package com.apptimize;

/**
 * Reads and writes one part of a value of type {@code T} on objects of type {@code V}.
 */
public interface ValueMapper<T, V> {

    T getValue(V owner);

    void setValue(V owner, T value);
}
