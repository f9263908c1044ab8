/*
 * Writes the value encodings into a fixed in-memory buffer. Positions are buffer indexes, and
 * close leaves the buffer as it is.
 */
package com.jalvelio.common.channel;

import java.nio.ByteBuffer;

/**
 * Writes into a byte buffer from its position; an array is written from its start.
 */
public class ByteBufferDataOutput extends AbstractDataOutput {

    private final ByteBuffer buffer;

    public ByteBufferDataOutput(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public ByteBufferDataOutput(byte[] array) {
        this(ByteBuffer.wrap(array));
    }

    @Override
    public void writeData(byte[] data, int offset, int length) {
        buffer.put(data, offset, length);
    }

    @Override
    public void writeInt8(byte v) {
        buffer.put(v);
    }

    @Override
    public long position() {
        return buffer.position();
    }

    @Override
    public void truncate(long position) {
        // Only moves the position back, so later writes overwrite. Bytes after it stay and the
        // limit is unchanged.
        buffer.position((int) position);
    }

    @Override
    public void close() {
    }
}
