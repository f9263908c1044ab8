package com.jalvelio.backup.patching;

/**
 * Counts the bytes an item's processing has passed.
 */
@FunctionalInterface
public interface Progress {
    Progress NONE = bytes -> {
    };

    void add(long bytes);
}
