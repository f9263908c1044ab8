package com.jalvelio.backup.patching;

import com.jalvelio.scan.ScanItem;

/**
 * Which chunks of an item changed since the previous backup, by chunk index.
 */
@FunctionalInterface
public interface ItemChunkChangedSet {
    ItemChunkChangedSet ALL_ITEMS_CHANGED = chunkIndex -> true;

    /** Change tracking that is off: every item is read in full. */
    Supplier DISABLED_SUPPLIER = new Supplier() {
        @Override
        public boolean changeTrackingEnabled(ScanItem scanItem) {
            return false;
        }

        @Override
        public ItemChunkChangedSet getChangedSet(long previousSize, ScanItem scanItem) {
            return ALL_ITEMS_CHANGED;
        }
    };

    boolean hasChanged(int chunkIndex);

    /**
     * Gives the changed chunks of items whose changes are tracked. Closing it releases the
     * change tracker it reads from.
     */
    interface Supplier extends AutoCloseable {
        boolean changeTrackingEnabled(ScanItem scanItem);

        ItemChunkChangedSet getChangedSet(long previousSize, ScanItem scanItem);

        /** A supplier that holds no tracker has nothing to release. */
        @Override
        default void close() throws Exception {
        }

        /** Creates the supplier for a chunk size. */
        @FunctionalInterface
        interface Factory {
            Supplier create(int chunkSize);
        }
    }
}
