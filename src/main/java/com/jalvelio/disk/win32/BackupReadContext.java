package com.jalvelio.disk.win32;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads a file's streams in BackupRead order. Closing it ends the read.
 */
interface BackupReadContext extends Closeable {
    /**
     * The next stream, or null after the last one. Moving on skips what is left of the current
     * stream.
     */
    BackupOperatorStream nextStream() throws IOException;
}
