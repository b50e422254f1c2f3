/*
 * Returns a value of type T for a string identifier through lookup.
 */
package com.apptimize;

public interface ValueLookup<T> {
    public T lookup(String identifier);
}
