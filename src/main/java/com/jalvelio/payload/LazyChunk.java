package com.jalvelio.payload;

import com.jalvelio.datapack.compression.Chunk;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A chunk whose header is read and whose body is either read or skipped, once.
 */
public interface LazyChunk {
    Chunk.Type getType();

    int getDataLength();

    Chunk read(ByteBuffer data) throws IOException;

    void skip() throws IOException;
}
