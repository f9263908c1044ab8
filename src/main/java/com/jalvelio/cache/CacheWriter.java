/*
 * Writes a cache file through one output: first the header, then entries, then the END_OF_ENTRIES
 * tag. Each entry's header is written here. Its records go through the returned CacheEntryWriter
 * straight into the same output, so only one entry may be open at a time. The header flag and the
 * open entry are checked so that calls that come out of order fail instead of mixing records.
 */
package com.jalvelio.cache;

import com.jalvelio.common.channel.DataOutput;
import com.jalvelio.common.hash.HashType;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;

/**
 * Writes a cache: the header, one entry per item in rising item id order, then the end.
 */
public class CacheWriter implements Closeable {
    private final DataOutput output;
    private boolean headerWritten;
    private CacheEntryWriter openEntry;

    public CacheWriter(DataOutput output) {
        this.output = Preconditions.checkNotNull(output, "output");
    }

    public void writeHeader(CacheHeader header) throws IOException {
        // A second header would corrupt the file, since readers expect entries right after the
        // first.
        Preconditions.checkState(!headerWritten, "header already written");
        output.writeInt64(CacheFormat.MAGIC);
        output.writeInt32(CacheFormat.VERSION);
        output.writeUuid(header.getMountId());
        headerWritten = true;
    }

    /** Starts the entry of an item; it must be closed before the next one starts. */
    public CacheEntryWriter createEntryWriter(int itemId, HashType hashType, int blockSize) throws IOException {
        Preconditions.checkState(headerWritten, "header not written");
        // An open entry writes its records at the end of the shared output, so starting another
        // now would interleave the two.
        Preconditions.checkState(openEntry == null || openEntry.isClosed(), "previous cache entry still open");
        // Kept so that revert can truncate the output back to before this entry's tag.
        long entryPosition = output.position();
        output.writeInt8(CacheFormat.ENTRY);
        output.writeInt32(itemId);
        output.writeInt8(hashType.byteValue);
        output.writeInt32(blockSize);
        // The records start after the 10-byte entry header (tag 1, item id 4, hash type 1, block
        // size 4), so at entryPosition + 10.
        openEntry = new CacheEntryWriter(output, entryPosition, output.position());
        return openEntry;
    }

    public void writeEndOfEntries() throws IOException {
        Preconditions.checkState(openEntry == null || openEntry.isClosed(), "cache entry still open");
        // Without this tag a reader fails with end of file after the last entry.
        output.writeInt8(CacheFormat.END_OF_ENTRIES);
    }

    @Override
    public void close() throws IOException {
        // Closing writes nothing more, so writeEndOfEntries must come first for the file to be
        // complete.
        output.close();
    }
}
