package com.jalvelio.backup;

import com.jalvelio.scan.ScanItem;

import java.io.IOException;

/**
 * Allows to update {@link ScanItem} before comparing it with an index entry.
 */
public interface ScanEntryUpdater {

    /**
     * Updates scan item.
     *
     * @param scanItem scan item
     * @return updated item
     * @throws IOException if update fails
     */
    ScanItem update(ScanItem scanItem) throws IOException;
}
