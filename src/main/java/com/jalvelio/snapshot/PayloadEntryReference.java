package com.jalvelio.snapshot;

/**
 * Where a payload entry was stored: its container, its offset there and the length of its chunk
 * stream.
 */
public final class PayloadEntryReference {
    private final short containerId;
    private final long offset;
    private final long chunkStreamLength;

    public PayloadEntryReference(short containerId, long offset, long chunkStreamLength) {
        this.containerId = containerId;
        this.offset = offset;
        this.chunkStreamLength = chunkStreamLength;
    }

    public short getContainerId() {
        return containerId;
    }

    public long getOffset() {
        return offset;
    }

    public long getChunkStreamLength() {
        return chunkStreamLength;
    }

    @Override
    public String toString() {
        return "PayloadEntryReference{" + containerId + ", " + offset + ", " + chunkStreamLength + '}';
    }
}
