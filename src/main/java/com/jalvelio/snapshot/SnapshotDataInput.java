/*
 * Random-access input for snapshot data, with a readable and settable position alongside typed
 * readers for integers, booleans, UUIDs and raw byte arrays.
 */
package com.jalvelio.snapshot;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

public interface SnapshotDataInput extends Closeable {
    long position();
    void seek(long position);

    byte readInt8() throws IOException;

    boolean readBoolean() throws IOException;
    short readInt16() throws IOException;
    int readInt32() throws IOException;
    long readInt64() throws IOException;
    UUID readUuid() throws IOException;

    void readData(byte[] data) throws IOException;
    void readData(byte[] data, int length) throws IOException;
}
