package com.jalvelio.restore;

import com.jalvelio.datapack.compression.Chunk;
import com.jalvelio.payload.PayloadEntryHeader;

import java.io.InterruptedIOException;
import java.nio.ByteBuffer;

/**
 * The stored data of one item to restore, read chunk by chunk. A read that fails may be tried
 * again (RestoreItemDataReadException); data that can't be decoded is corrupt and won't read
 * better on a retry (RestoreItemDataCorruptedException).
 */
public interface RestoreItemData extends AutoCloseable {

    PayloadEntryHeader header();

    Chunk readChunk(ByteBuffer buffer)
            throws InterruptedIOException, RestoreItemDataReadException, RestoreItemDataCorruptedException;

    void consumeFully() throws InterruptedIOException, RestoreItemDataReadException;

    long getReadLength();

    @Override
    void close() throws InterruptedIOException, RestoreItemDataReadException;
}
