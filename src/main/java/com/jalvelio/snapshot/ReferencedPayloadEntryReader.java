/*
 * Wraps a PayloadEntryReader for an entry stored at another location and reports it under the
 * local item id. On close it moves the shared input to the position chosen by the last call. After
 * header() that is the next entry's position, so reading continues. After revert() it is this
 * entry's own position, so the entry can be read again. If neither was called, closePosition is
 * still 0.
 */
package com.jalvelio.snapshot;

import com.jalvelio.datapack.compression.Chunk;
import com.jalvelio.payload.LazyChunk;
import com.jalvelio.payload.PayloadEntryHeader;
import com.jalvelio.payload.PayloadEntryReader;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;

class ReferencedPayloadEntryReader implements PayloadEntryReader {
    private final long entryPosition;
    private final SnapshotDataInput input;
    private final long nextEntryPosition;
    private final int itemId;
    private final PayloadEntryReader delegate;
    private long closePosition;

    ReferencedPayloadEntryReader(long entryPosition, long nextEntryPosition, SnapshotDataInput input, int itemId,
                                 PayloadEntryReader delegate) {
        Preconditions.checkNotNull(input, "input");
        Preconditions.checkNotNull(delegate, "delegate");

        this.entryPosition = entryPosition;
        this.input = input;
        this.nextEntryPosition = nextEntryPosition;
        this.itemId = itemId;
        this.delegate = delegate;
    }

    @Override
    public PayloadEntryHeader header() {
        closePosition = nextEntryPosition;
        // Overrides the delegate's item id with the one this entry was read under.
        return delegate.header().itemId(itemId);
    }

    @Override
    public LazyChunk readLazyChunk() throws IOException {
        return delegate.readLazyChunk();
    }

    @Override
    public Chunk readChunk(ByteBuffer output) throws IOException {
        return delegate.readChunk(output);
    }

    @Override
    public void revert() throws IOException {
        closePosition = entryPosition;
        delegate.revert();
    }

    @Override
    public void consumeFully() throws IOException {
        delegate.consumeFully();
    }

    @Override
    public long getReadLength() {
        return delegate.getReadLength();
    }

    @Override
    public void close() throws IOException {
        try {
            delegate.close();
        } finally {
            // The seek sits in finally so the shared input is repositioned even if the delegate's
            // close throws.
            input.seek(closePosition);
        }
    }
}
