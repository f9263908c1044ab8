package com.jalvelio.disk.win32;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.Hash;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

/**
 * Reads fields of the InstantData stream at fixed offsets. Every getter sets an absolute position
 * first, so call order does not matter, but the shared buffer position changes on each call.
 */
class InstantDataStubInfo {
    static final String STREAM_NAME = ":InstantData:$DATA";
    static final byte[] SIGNATURE_BYTES = {(byte) 0x41, (byte) 0x35, (byte) 0x53, (byte) 0x46, (byte) 0xd, (byte) 0xa, (byte) 0x1a, (byte) 0xa};
    /**
     * The GUID of the stub reparse points, after their tag and length. The rehydration driver
     * recognises its stubs by it, so it must name the same one.
     */
    static final GUID REPARSE_GUID = GUID.decodeFromJava(UUID.fromString("6c7a2f1e-3d4b-4e58-9a61-0b2c4d6e8f10"));
    /**
     * The stub as create writes it: the fields up to the attributes (79 bytes), then the state section.
     */
    static final int LENGTH = 91;
    private static final int STATE_SECTION_OFFSET = 79;
    private static final int _32KB = 32 * 1024;

    private final ByteBuffer data;

    /**
     * The size must exceed the 8 signature bytes, so at least one byte follows the signature.
     */
    static boolean isStub(BackupOperatorStream stream) {
        return stream.getId() == Win32StreamId.BACKUP_ALTERNATE_DATA
                && STREAM_NAME.equals(stream.getName())
                && stream.getSize() > SIGNATURE_BYTES.length;
    }

    /**
     * Same test on a stream information entry, but without a stream id check.
     */
    static boolean isStub(FileStreamInformation streamInfo) {
        return
                streamInfo.getSize() > SIGNATURE_BYTES.length
                && STREAM_NAME.equals(streamInfo.getName());
    }

    /**
     * A new stub of the archived content: nothing of it is hydrated yet, so the hydration end
     * offset is the data length, and the block size is the one the type byte carries.
     */
    static InstantDataStubInfo create(long signature, int version, byte hashType, byte[] hashData, byte typeByte,
                                      long dataLength, long lastModified, UUID accountId, int attributes) {
        Preconditions.checkArgument(hashData.length == 32, "compound hash must be 32 bytes");
        ByteBuffer buffer = ByteBuffer.allocate(LENGTH).order(ByteOrder.BIG_ENDIAN);
        buffer.putLong(signature);
        buffer.put((byte) version);
        buffer.put(hashType);
        buffer.put(hashData);
        buffer.put(typeByte);
        buffer.putLong(dataLength);
        buffer.putLong(lastModified);
        buffer.putLong(accountId.getMostSignificantBits());
        buffer.putLong(accountId.getLeastSignificantBits());
        buffer.putInt(attributes);
        buffer.putLong(dataLength);
        buffer.putInt(1 << (((typeByte >> 4) & 0xF) + 9));
        return new InstantDataStubInfo(buffer.array());
    }

    InstantDataStubInfo(byte[] data) {
        this.data = ByteBuffer.wrap(data);
        this.data.order(ByteOrder.BIG_ENDIAN); // TODO: verify endianess
    }

    byte[] getSignature() {
        data.position(0);
        byte[] buf = new byte[8];
        data.get(buf);
        return buf;
    }

    byte getVersion() {
        data.position(8);
        return data.get();
    }

    byte getHashType() {
        data.position(9);
        return data.get();
    }

    byte getBlockSize() {
        data.position(42);
        return data.get();
    }

    Thumbprint getThumbprint() {
        data.position(9);
        byte hashType = data.get();
        // The low four bits of the hash type must equal 4. Any other value throws
        // IllegalStateException.
        Preconditions.checkState((hashType & 0xF) == 4, "only compound hash supported, but hash type %s found", hashType);

        // The hash is bytes 10..41 and byte 42 is skipped. The data length is the 8 bytes at
        // 43..50.
        byte[] hashData = new byte[32];
        data.get(hashData);
        // skip one byte
        data.position(data.position() + 1);
        long dataLength = data.getLong();

        // Compound hash with a 32768-byte block size.
        Hash hash = Hash.compound(hashData, _32KB);
        return new Thumbprint(dataLength, hash);
    }

    /**
     * Eight big-endian bytes at 51..58.
     */
    long getLastModified() {
        data.position(51);
        return data.getLong();
    }

    /**
     * Two big-endian longs at 59..74, most significant first.
     */
    UUID getAccountId() {
        data.position(59);
        long mostSigBits = data.getLong();
        long leastSigBits = data.getLong();
        return new UUID(mostSigBits, leastSigBits);
    }

    byte[] toBytes() {
        return Arrays.copyOf(data.array(), data.capacity());
    }

    StateSection getStateSection() {
        return new StateSection();
    }

    /**
     * What the rehydration driver updates while it brings the data back: the offset up to which
     * the file still waits for its data (0 once it is whole) and the block size it recalls in.
     */
    class StateSection {
        long getHydrationEndOffset() {
            return data.getLong(STATE_SECTION_OFFSET);
        }

        long getBlockSize() {
            return data.getInt(STATE_SECTION_OFFSET + Long.BYTES);
        }
    }
}
