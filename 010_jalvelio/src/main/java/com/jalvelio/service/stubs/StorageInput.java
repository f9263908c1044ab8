package com.jalvelio.service.stubs;

import com.jalvelio.common.TreePath;
import com.jalvelio.index.IndexEntryIterator;

import java.util.List;

/**
 * The machine's own file systems as the archiving run finds them: one mount per monitored volume,
 * with the entries that are candidates for stubbing and the stubs already in place.
 */
interface StorageInput extends AutoCloseable {

    /**
     * Gets the mounts in the order they are processed.
     */
    List<? extends Mount> getMounts();

    @Override
    void close();

    /**
     * One mount of the file system and its entries, in index order.
     */
    interface Mount extends AutoCloseable {
        TreePath getPath();

        IndexEntryIterator getEntries();

        @Override
        void close();
    }
}
