package com.jalvelio.disk.cache;

/**
 * Settings of the scan entry cache, read when a cache is created.
 */
public interface ScanEntryCacheSettings {
    boolean getCacheEnabled();

    int getCacheRangeSize();

    int getCacheThreshold();
}
