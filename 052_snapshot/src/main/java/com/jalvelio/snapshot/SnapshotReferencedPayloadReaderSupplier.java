package com.jalvelio.snapshot;

public interface SnapshotReferencedPayloadReaderSupplier {
}
