/*
 * Reads a cache file in order through a shared input. The first call to header or readEntry checks
 * the magic number and version, reads the mount id and sets nextEntry just past the header. Each
 * readEntry reads one entry's tag, item id, hash type and block size. It uses
 * CacheEntryReader.skipRecords to find where the following entry starts, then hands out a
 * CacheEntryReader positioned at the records.
 */
package com.jalvelio.cache;

import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

/**
 * Reads the entries of a cache in order.
 */
public class CacheReader implements Closeable {
    private final SeekableByteChannelCacheDataInput input;
    private CacheHeader header;
    /**
     * Minus one until the header has been read, after which it is where the next entry tag lies.
     */
    private long nextEntry = -1;
    private boolean end;

    public CacheReader(SeekableByteChannelCacheDataInput input) {
        this.input = Preconditions.checkNotNull(input, "input");
    }

    public CacheHeader header() throws IOException {
        // The header is read only once, so calling header again costs nothing.
        if (header == null) {
            input.seek(0);
            long magic = input.readInt64();
            int version = input.readInt32();
            if (magic != CacheFormat.MAGIC || version != CacheFormat.VERSION) {
                throw new IOException(String.format("not a cache of version %s (magic %016x, version %s)",
                        CacheFormat.VERSION, magic, version));
            }
            UUID mountId = input.readUuid();
            header = new CacheHeader(mountId);
            nextEntry = input.position();
        }
        return header;
    }

    /** The next entry, or null at the end of the cache. Earlier entries can no longer be read. */
    public CacheEntryReader readEntry() throws IOException {
        // Reading the header first lets callers call readEntry without having called header.
        header();
        // Once END_OF_ENTRIES was seen, later calls return null without touching the input.
        if (end) {
            return null;
        }
        // Entry readers share the input and move it, so the reader always seeks back to its own
        // saved position.
        input.seek(nextEntry);
        byte tag = input.readInt8();
        if (tag == CacheFormat.END_OF_ENTRIES) {
            end = true;
            return null;
        }
        if (tag != CacheFormat.ENTRY) {
            throw new IOException("invalid cache entry tag " + tag + " at " + nextEntry);
        }
        int itemId = input.readInt32();
        byte hashType = input.readInt8();
        int blockSize = input.readInt32();
        long records = input.position();
        // The next entry's position is found now, so the returned reader can move the input
        // freely.
        nextEntry = CacheEntryReader.skipRecords(input, records);
        return new CacheEntryReader(input, itemId, hashType, blockSize, records);
    }

    @Override
    public void close() throws IOException {
        // Closing the input closes the channel, which any entry reader still in use also depends
        // on.
        input.close();
    }
}
