/*
 * Serves the reads of AbstractDataInput from an in-memory buffer, advancing its position. Reading
 * past the limit throws EOFException instead of the buffer's own underflow error.
 */
package com.jalvelio.common.channel;

import java.io.EOFException;
import java.nio.ByteBuffer;

/**
 * Reads from a byte buffer from its position; an array is read from its start.
 */
public class ByteBufferDataInput extends AbstractDataInput {

    private final ByteBuffer buffer;

    public ByteBufferDataInput(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public ByteBufferDataInput(byte[] array) {
        this(ByteBuffer.wrap(array));
    }

    @Override
    public byte readInt8() throws EOFException {
        if (!buffer.hasRemaining()) {
            throw new EOFException();
        }
        return buffer.get();
    }

    @Override
    public void readFully(byte[] data, int offset, int length) throws EOFException {
        // Checked before reading, so a short read takes nothing and leaves the position unchanged.
        if (buffer.remaining() < length) {
            throw new EOFException();
        }
        buffer.get(data, offset, length);
    }

    public int position() {
        return buffer.position();
    }
}
