package com.jalvelio.agentframework.selection;

import java.io.File;

/**
 * Creates file scanners.
 */
public final class FileScannerUtil {
    /** A listener that ignores every event. */
    public static final FileScanListener DUMMY_LISTENER = event -> {
        // nothing to do
    };

    private FileScannerUtil() {
    }

    /**
     * @param batchSize entries per event, 0 for one event at the end
     */
    public static FileScanner createBatchFileScanner(File folder, FileScanListener listener, int batchSize) {
        return new FileScanner(folder, listener, batchSize);
    }
}
