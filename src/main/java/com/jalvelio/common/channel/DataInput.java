package com.jalvelio.common.channel;

import com.jalvelio.common.Thumbprint;

import java.io.IOException;
import java.util.UUID;

/**
 * Reads big-endian values in the format {@link DataOutput} writes.
 */
public interface DataInput extends AutoCloseable {

    byte readInt8() throws IOException;

    void readFully(byte[] data, int offset, int length) throws IOException;

    short readInt16() throws IOException;

    int readUnsignedInt16() throws IOException;

    int readInt32() throws IOException;

    long readInt64() throws IOException;

    boolean readBoolean() throws IOException;

    UUID readUuid() throws IOException;

    /** A byte array after its signed 16-bit length. */
    byte[] readByteArray() throws IOException;

    /** A byte array after its 32-bit length. */
    byte[] readLargeByteArray() throws IOException;

    String readString() throws IOException;

    String[] readStringArray() throws IOException;

    Thumbprint readThumbprint() throws IOException;

    /** Passes over count bytes. */
    default void skip(long count) throws IOException {
        byte[] scratch = new byte[(int) Math.min(count, 64 * 1024)];
        for (long left = count; left > 0; left -= scratch.length) {
            readFully(scratch, 0, (int) Math.min(left, scratch.length));
        }
    }

    @Override
    default void close() throws IOException {
    }
}
