/*
 * Declares a closeable reader over one payload entry that exposes the entry's header and returns
 * its chunks either lazily or through a caller-supplied ByteBuffer.
 */
package com.jalvelio.payload;

import com.jalvelio.datapack.compression.Chunk;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

public interface PayloadEntryReader extends Closeable {

    PayloadEntryHeader header();

    LazyChunk readLazyChunk() throws IOException;

    Chunk readChunk(ByteBuffer buffer) throws IOException;

    void revert() throws IOException;

    public void consumeFully() throws IOException;

    long getReadLength();

}
