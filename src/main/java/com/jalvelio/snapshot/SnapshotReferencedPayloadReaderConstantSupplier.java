/*
 * Returns the same reader instance from every get call, and closing the supplier closes that
 * reader, so the supplier owns the reader from construction on.
 */
package com.jalvelio.snapshot;

import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * Supplies a reader that is already open, and closes it.
 */
class SnapshotReferencedPayloadReaderConstantSupplier implements SnapshotReferencedPayloadReaderSupplier {
    private final SnapshotReferencedPayloadReader reader;

    SnapshotReferencedPayloadReaderConstantSupplier(SnapshotReferencedPayloadReader reader) {
        // A null reader fails at once with NullPointerException naming reader.
        this.reader = Preconditions.checkNotNull(reader, "reader");
    }

    @Override
    public SnapshotReferencedPayloadReader get() {
        return reader;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
