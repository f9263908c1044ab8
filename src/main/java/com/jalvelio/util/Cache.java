package com.jalvelio.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map holding at most a given number of entries; past that the least recently used entry is
 * dropped. Not thread-safe.
 */
public class Cache<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    private final int maxEntries;

    public Cache(int maxEntries) {
        super(16, 0.75f, true);
        this.maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxEntries;
    }
}
