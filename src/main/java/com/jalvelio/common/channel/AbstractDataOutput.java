package com.jalvelio.common.channel;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.Hash;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.util.UUID;

/**
 * The value encodings over {@link #writeData(byte[], int, int)} and {@link #writeInt8(byte)},
 * the inverse of {@link AbstractDataInput}.
 */
public abstract class AbstractDataOutput implements DataOutput {

    /**
     * Scratch space for the fixed-width writes. It is shared, so one instance must not be written
     * from two threads at once.
     */
    private final byte[] buffer = new byte[8];

    @Override
    public abstract void writeData(byte[] data, int offset, int length) throws IOException;

    @Override
    public void writeInt8(byte v) throws IOException {
        buffer[0] = v;
        writeData(buffer, 0, 1);
    }

    @Override
    public void writeInt16(short v) throws IOException {
        buffer[0] = (byte) (v >>> 8);
        buffer[1] = (byte) v;
        writeData(buffer, 0, 2);
    }

    @Override
    public void writeInt32(int v) throws IOException {
        for (int i = 0; i < 4; i++) {
            buffer[i] = (byte) (v >>> (24 - 8 * i));
        }
        writeData(buffer, 0, 4);
    }

    @Override
    public void writeInt64(long v) throws IOException {
        for (int i = 0; i < 8; i++) {
            buffer[i] = (byte) (v >>> (56 - 8 * i));
        }
        writeData(buffer, 0, 8);
    }

    @Override
    public void writeBoolean(boolean v) throws IOException {
        writeInt8((byte) (v ? 1 : 0));
    }

    @Override
    public void writeUuid(UUID v) throws IOException {
        writeInt64(v.getMostSignificantBits());
        writeInt64(v.getLeastSignificantBits());
    }

    @Override
    public void writeByteArray(byte[] data) throws IOException {
        if (data.length > Short.MAX_VALUE) {
            throw new IOException("Invalid length: " + data.length);
        }
        writeInt16((short) data.length);
        writeData(data);
    }

    @Override
    public void writeLargeByteArray(byte[] data) throws IOException {
        writeInt32(data.length);
        writeData(data);
    }

    @Override
    public void writeString(String v) throws IOException {
        writeByteArray(v.getBytes(Charsets.UTF_8));
    }

    @Override
    public void writeStringArray(String[] v) throws IOException {
        if (v.length > Short.MAX_VALUE) {
            throw new IOException("Invalid length: " + v.length);
        }
        writeInt16((short) v.length);
        for (String s : v) {
            writeString(s);
        }
    }

    /** The size, the hash's type byte, then the hash data (for an embedded hash, the item data). */
    @Override
    public void writeThumbprint(Thumbprint thumbprint) throws IOException {
        Hash hash = thumbprint.getHash();
        writeInt64(thumbprint.getSize());
        writeInt8(hash.getTypeByte());
        writeData(hash.getData());
    }
}
