package com.jalvelio.backup.snapshot;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Opens the stream the ids of a mount point's missing entries are written to.
 */
@FunctionalInterface
interface SnapshotMissingOutputStreamFactory {
    OutputStream createOutputStream() throws IOException;
}
