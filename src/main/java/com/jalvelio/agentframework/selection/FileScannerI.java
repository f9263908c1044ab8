package com.jalvelio.agentframework.selection;

import java.io.FileFilter;
import java.io.FilenameFilter;

/**
 * A folder that lists its entries in batches, telling a listener of each batch.
 */
public interface FileScannerI {
    /**
     * @param batchSize entries per event, 0 for one event at the end
     * @return every name listed
     */
    String[] list(FilenameFilter filter, FileScanListener listener, int batchSize);

    void listFiles(FileFilter filter, FileScanListener listener, int batchSize);
}
