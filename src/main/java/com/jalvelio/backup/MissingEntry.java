package com.jalvelio.backup;

/**
 * Whether the previous backup's data of an item is missing from the primary storage, so that the
 * item is backed up in full again.
 */
@FunctionalInterface
public interface MissingEntry {
    MissingEntry ALL_PRESENT = () -> false;

    boolean isMissingFromPrimary();
}
