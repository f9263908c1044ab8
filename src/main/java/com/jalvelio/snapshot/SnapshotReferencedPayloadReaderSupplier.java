package com.jalvelio.snapshot;

import java.io.Closeable;
import java.io.IOException;

/**
 * Opens, once, the reader of the containers that a payload index refers to.
 */
public interface SnapshotReferencedPayloadReaderSupplier extends Closeable {
    SnapshotReferencedPayloadReader get() throws IOException;
}
