package com.jalvelio.backup;

/**
 * Tells, per item of the previous backup, whether its payload entry is missing from the storage
 * platform.
 */
@FunctionalInterface
public interface PayloadMissingEntryClassifier {
    PayloadMissingEntryClassifier ALL_PRESENT = itemId -> MissingEntry.ALL_PRESENT;

    MissingEntry classify(int previousItemId);
}
