/*
 * Generic source that yields a value of type E on each provide call.
 */
package com.apptimize;

public interface Provider<E> {
  E provide();
}
