package com.jalvelio.datapack.block;

import java.nio.ByteBuffer;

/**
 * A run of bytes in a buffer: getDataSizeBytes bytes from getDataOffset of the buffer's array.
 */
public interface DataBlock {
    ByteBuffer getDataBuffer();

    int getDataSizeBytes();

    int getDataOffset();
}
