/*
 * Decodes big-endian numbers, UUIDs, length-prefixed byte arrays and strings, and thumbprints on
 * top of two abstract primitives, readInt8 and readFully, which subclasses supply. Fixed-width
 * reads fill a scratch buffer and assemble the value from it. Variable-length reads take a length
 * prefix and pass it to readBytes. Thumbprints are an int64 size followed by a type-tagged hash,
 * and the tag decides how many payload bytes follow.
 */
package com.jalvelio.common.channel;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.Hash;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.UUID;

public abstract class AbstractDataInput implements DataInput {

    private static final Charset CHARSET = Charsets.UTF_8;
    private static final int CHUNK_SIZE = 64 * 1024;
    /**
     * Scratch space for readInt16 through readInt64. Each call overwrites it and decodes the value
     * before returning.
     */
    private final byte[] buffer = new byte[8];

    @Override
    public abstract byte readInt8() throws IOException;

    @Override
    public abstract void readFully(final byte[] data, final int offset, final int length) throws IOException;

    protected void readFully(final byte[] data, final int length) throws IOException {
        readFully(data, 0, length);
    }

    private byte[] readBytes(final int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid length: " + length);
        }
        if (length <= CHUNK_SIZE) {
            final byte[] data = new byte[length];
            readFully(data, length);
            return data;
        }
        // Lengths above 64 KiB start with a 64 KiB array that grows only as chunks are read,
        // doubling but capped at length. For 200000 the array goes 65536, then 131072, then
        // 200000, so it ends exactly length bytes long.
        byte[] data = new byte[CHUNK_SIZE];
        int read = 0;
        while (read < length) {
            final int n = Math.min(CHUNK_SIZE, length - read);
            if (read + n > data.length) {
                data = Arrays.copyOf(data, (int) Math.min(length, Math.max((long) data.length * 2, (long) read + n)));
            }
            readFully(data, read, n);
            read += n;
        }
        return data;
    }

    @Override
    public short readInt16() throws IOException {
        readFully(buffer, 2);
        // Bytes 0xFF 0xFE give 0xFFFE, which the cast turns into -2. readUnsignedInt16 returns
        // 65534 for the same bytes.
        return (short) (((buffer[0] & 0xff) <<  8) +
                ((buffer[1] & 0xff) <<  0));
    }

    @Override
    public int readUnsignedInt16() throws IOException {
        readFully(buffer, 2);
        return ((buffer[0] & 0xff) <<  8) +
                ((buffer[1] & 0xff) <<  0);
    }

    @Override
    public int readInt32() throws IOException {
        readFully(buffer, 4);
        return ((buffer[0] & 0xff) << 24) +
                ((buffer[1] & 0xff) << 16) +
                ((buffer[2] & 0xff) <<  8) +
                ((buffer[3] & 0xff) <<  0);
    }

    @Override
    public long readInt64() throws IOException {
        readFully(buffer, 8);
        // The top byte needs no mask because its sign-extended bits are shifted out past bit 63.
        return ((long)buffer[0]       << 56) +
                ((long)(buffer[1] & 0xff) << 48) +
                ((long)(buffer[2] & 0xff) << 40) +
                ((long)(buffer[3] & 0xff) << 32) +
                ((long)(buffer[4] & 0xff) << 24) +
                ((long)(buffer[5] & 0xff) << 16) +
                ((long)(buffer[6] & 0xff) <<  8) +
                ((long)(buffer[7] & 0xff) <<  0);
    }

    @Override
    public boolean readBoolean() throws IOException {
        // Only a byte equal to 1 is true; 0 and every other value read as false.
        return readInt8() == 1;
    }

    @Override
    public UUID readUuid() throws IOException {
        final long mostSigBits = readInt64();
        final long leastSigBits = readInt64();
        return new UUID(mostSigBits, leastSigBits);
    }

    @Override
    public byte[] readByteArray() throws IOException {
        // The prefix is signed, so the largest accepted length is 32767. A prefix of 0x8000 or
        // above becomes negative and readBytes rejects it with an IOException.
        final short length = readInt16();
        return readBytes(length);
    }

    @Override
    public byte[] readLargeByteArray() throws IOException {
        final int length = readInt32();
        return readBytes(length);
    }

    @Override
    public String readString() throws IOException {
        final byte[] bytes = readByteArray();
        return new String(bytes, CHARSET);
    }

    @Override
    public String[] readStringArray() throws IOException {
        final short len = readInt16();
        if (len < 0) {
            throw new IOException("Invalid length: " + len);
        }
        final String[] result = new String[len];
        for (int i = 0; i < len; i++) {
            result[i] = readString();
        }
        return result;
    }

    private Hash readHash(final long size) throws IOException {
        final byte type = readInt8();

        // The low nibble picks the hash kind. Unmatched values such as 3 fall through to
        // InvalidHashTypeException.
        switch (type & 0x0f) {
            case 0:
                return Hash.none();
            case 1:
                return Hash.md5(readBytes(16));
            case 2:
                return Hash.sha256(readBytes(32));
            case 4: {
                // The high nibble n sets the block size to 2^(n+9): tag 0x04 gives 512 and 0x14
                // gives 1024.
                final int blockSize = (int) Math.pow(2, (type >> 4) + 9);
                return Hash.compound(readBytes(32), blockSize);
            }
            case 5: {
                // For the embedded kind, the thumbprint's size is the payload length. Sizes above
                // 32767 throw IllegalArgumentException rather than IOException, and values up to
                // 32767 survive the short cast unchanged.
                if (size > 32 * 1024 - 1) {
                    throw new IllegalArgumentException("embedded size must be less or equal to 32767");
                }
                final byte[] data = readBytes((short) size);
                return Hash.embedded(data);
            }
        }

        throw new InvalidHashTypeException(type);
    }

    @Override
    public Thumbprint readThumbprint() throws IOException {
        final long size = readInt64();
        final Hash hash = readHash(size);

        return new Thumbprint(size, hash);
    }
}
