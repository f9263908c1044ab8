package com.jalvelio.common.channel;

import com.jalvelio.common.Thumbprint;

import java.io.IOException;
import java.util.UUID;

/**
 * Writes big-endian values in the format {@link DataInput} reads.
 */
public interface DataOutput extends AutoCloseable {

    void writeData(byte[] data, int offset, int length) throws IOException;

    default void writeData(byte[] data) throws IOException {
        writeData(data, 0, data.length);
    }

    default void writeData(byte[] data, int length) throws IOException {
        writeData(data, 0, length);
    }

    void writeInt8(byte v) throws IOException;

    void writeInt16(short v) throws IOException;

    void writeInt32(int v) throws IOException;

    void writeInt64(long v) throws IOException;

    void writeBoolean(boolean v) throws IOException;

    void writeUuid(UUID v) throws IOException;

    /** A byte array after its signed 16-bit length. */
    void writeByteArray(byte[] data) throws IOException;

    /** A byte array after its 32-bit length. */
    void writeLargeByteArray(byte[] data) throws IOException;

    void writeString(String v) throws IOException;

    void writeStringArray(String[] v) throws IOException;

    void writeThumbprint(Thumbprint thumbprint) throws IOException;

    /** The position of the next byte written. */
    long position() throws IOException;

    /** Cuts the output off at position. */
    void truncate(long position) throws IOException;

    default void flush() throws IOException {
    }

    @Override
    void close() throws IOException;
}
