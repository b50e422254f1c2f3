/*
 * Access-ordered map that evicts the least recently accessed entry once an insertion leaves its
 * size above maxSize.
 */
package com.apptimize;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<K, V> extends LinkedHashMap<K, V> {
  private final int maxSize;

  public LruCache(final int maxSize) {
    super(maxSize, 0.75f, true);

    this.maxSize = maxSize;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry eldest) {
    return size() > maxSize;
  }
}
