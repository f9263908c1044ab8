/*
 * A data block over a byte array whose offset and length mark the run of bytes that count.
 */
package com.jalvelio.datapack.block;

import java.nio.ByteBuffer;

public final class ArrayBackedDataBlock implements DataBlock {
    private final ByteBuffer buffer;
    private final int offset;
    private final int length;

    private ArrayBackedDataBlock(byte[] data, int offset, int length) {
        // wrap covers the whole array with position 0, so readers must apply getDataOffset and
        // getDataSizeBytes themselves rather than rely on the buffer's position and limit.
        this.buffer = ByteBuffer.wrap(data);
        this.offset = offset;
        this.length = length;
    }

    public static DataBlock wrap(byte[] data, int offset, int length) {
        return new ArrayBackedDataBlock(data, offset, length);
    }

    @Override
    public ByteBuffer getDataBuffer() {
        return buffer;
    }

    @Override
    public int getDataSizeBytes() {
        return length;
    }

    @Override
    public int getDataOffset() {
        return offset;
    }
}
