package com.jalvelio.cache;

import com.jalvelio.common.channel.DataOutput;
import com.jalvelio.common.hash.Hash;
import com.jalvelio.common.hash.HashType;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;

/**
 * Writes the records of one cache entry. Closing ends the entry, unless it was reverted.
 */
public class CacheEntryWriter implements Closeable {
    private final DataOutput output;
    private final long entryPosition;
    private final long recordsPosition;
    private boolean reverted;
    private boolean closed;

    CacheEntryWriter(DataOutput output, long entryPosition, long recordsPosition) {
        this.output = output;
        this.entryPosition = entryPosition;
        this.recordsPosition = recordsPosition;
    }

    /** Where the records of this entry start; a reference to the entry points here. */
    public long getPosition() {
        return recordsPosition;
    }

    /** Moves back to position within this entry, dropping what was written after it. */
    public void seek(long position) throws IOException {
        Preconditions.checkArgument(position >= recordsPosition && position <= output.position(),
                "position %s outside the entry", position);
        output.truncate(position);
    }

    public void writeFootprint(Hash footprint) throws IOException {
        Preconditions.checkState(!reverted && !closed, "cache entry finished");
        Preconditions.checkArgument(footprint.getType() == HashType.MD5, "footprints are MD5 hashes");
        output.writeInt8(CacheFormat.FOOTPRINT);
        output.writeData(footprint.getData());
    }

    public void writeReference(long position) throws IOException {
        Preconditions.checkState(!reverted && !closed, "cache entry finished");
        output.writeInt8(CacheFormat.REFERENCE);
        output.writeInt64(position);
    }

    /** Drops the records written so far and starts the entry's records again. */
    public void restart() throws IOException {
        reverted = false;
        output.truncate(recordsPosition);
    }

    /** Drops the whole entry. */
    public void revert() throws IOException {
        output.truncate(entryPosition);
        reverted = true;
    }

    boolean isClosed() {
        return closed;
    }

    @Override
    public void close() throws IOException {
        if (!closed && !reverted) {
            output.writeInt8(CacheFormat.ENTRY_END);
        }
        closed = true;
    }
}
