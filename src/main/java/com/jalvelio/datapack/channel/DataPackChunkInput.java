/*
 * Parses a chunk stream: a header with a signature, version and encrypted list of stream keys,
 * followed by tagged chunks that are GCM-encrypted data (raw or LZ4 compressed), parent markers,
 * heartbeats, errors or an end marker. readStreamHeader must come first, because the keys it
 * returns are what readChunk and skipChunk use to decrypt or verify each chunk. Each data chunk
 * header carries a 16-bit checksum over its tag and sizes, checked before any payload is read, and
 * the GCM IV is derived from those header fields plus the entry's uncompressed position. The
 * scratch, tag and chunk buffers are reused by every call, so one instance must not serve
 * overlapping reads.
 */
package com.jalvelio.datapack.channel;

import com.jalvelio.common.channel.ByteBufferDataOutput;
import com.jalvelio.common.channel.DataInput;
import com.jalvelio.datapack.compression.Chunk;
import com.jalvelio.lz4.Lz4Compression;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

class DataPackChunkInput {
    /**
     * Format tags compared against the 32-bit value read at the start of the stream and of each
     * chunk.
     */
    private static final int ANC1 = 0x414E4331;	// ANC1 chunk stream signature
    private static final int AEN1 = 0x41454E31;	// AEN1 encrypted uncompressed chunk
    private static final int AE41 = 0x41453431;	// AE41 encrypted lz4 chunk
    private static final int AEP1 = 0x41455031; // AEP1 encrypted parent chunk
    private static final int ANUL = 0x414E554C;	// ANUL heartbeat chunk
    private static final int ANE1 = 0x414E4531;	// ANE1 error chunk
    private static final int AEND = 0x41454E44; // AEND end chunk

    /**
     * Zero-length input and output used when verifying a parent chunk's tag, which covers no
     * payload.
     */
    private static final byte[] EMPTY = new byte[0];

    private final Lz4Compression lz4;
    private final DataIntegrityService dataIntegrityService;
    private final DecryptionService decryption;
    /**
     * Holds header fields for checksum and IV derivation; 22 bytes fits the largest layout, the
     * LZ4 header of three ints, a short and a long.
     */
    private final byte[] scratch = new byte[22];
    private final byte[] tag = new byte[16];
    /**
     * Both chunk buffers are sized by chunkSize and bound the largest payload accepted; decrypted
     * LZ4 input lands in compressedChunk before decompression.
     */
    private final byte[] compressedChunk;
    private final byte[] encryptedChunk;

    DataPackChunkInput(Lz4Compression lz4, DataIntegrityService dataIntegrityService, DecryptionService decryption, int chunkSize) {
        this.lz4 = lz4;
        this.dataIntegrityService = dataIntegrityService;
        this.decryption = decryption;

        // preallocate buffers to reuse
        compressedChunk = new byte[chunkSize];
        encryptedChunk = new byte[chunkSize];
    }

    /**
     * Reads the signature, a one-byte version that must be 8, and the encrypted key list; a wrong
     * signature or version fails with IllegalStateException from checkState.
     */
    ChunkStreamHeader readStreamHeader(DataInput input, SecureKey streamKey) throws IOException {
        int signature = input.readInt32();
        Preconditions.checkState(signature == ANC1, "expected chunk stream signature 'ANC1'");

        byte version = input.readInt8();
        Preconditions.checkState(version == 8, "unsupported chunk stream version: " + version);

        ImmutableList<SecureKey> chunkStreamKeys = readChunkStreamKeys(input, streamKey);

        return new ChunkStreamHeader(signature, version, chunkStreamKeys);
    }

    private ImmutableList<SecureKey> readChunkStreamKeys(DataInput input, SecureKey streamKey) throws IOException {
        short keyCount = input.readInt16();
        if (keyCount <= 0) {
            throw new InvalidChunkStreamKeyListCountException(keyCount);
        }

        // len(encryptedKeyList) = len(keyList) + len(tag)
        int encryptedKeyListLength = 12 + (16 + 32*keyCount);
        // Example: 2 keys need 12 + 16 + 64 = 92 bytes; a list that would not fit encryptedChunk
        // is rejected before reading, like a zero or negative count.
        if (encryptedKeyListLength > encryptedChunk.length) {
            throw new InvalidChunkStreamKeyListCountException(keyCount);
        }
        input.readFully(encryptedChunk,0, encryptedKeyListLength);
        // Decrypted with the caller's stream key; the resulting list is indexed by the keyId
        // carried in each data chunk.
        return decryption.decryptKeyList(streamKey, encryptedChunk, keyCount);
    }

    public Chunk readChunk(DataInput input, ChunkStreamHeader streamHeader, long entryUncompressedPosition, ByteBuffer data) throws IOException {
        Preconditions.checkNotNull(data, "data");
        // The target must hold a full 65536-byte chunk whatever chunkSize is; clear resets
        // position and limit so the limit set later marks the decoded length.
        Preconditions.checkArgument(data.capacity() == 65536, "data capacity must equal chunk buffer size %s, but is %s", 65536, data.capacity());

        data.clear(); // reset data's state

        // Heartbeat, error and end chunks have no bytes after the tag, so they return without
        // further reads.
        int dataFormat = input.readInt32();
        switch (dataFormat) {
            case AEN1:
                return readUncompressedChunk(input, streamHeader.getKeys(), entryUncompressedPosition, dataFormat, data);
            case AE41:
                return readLz4Chunk(input, streamHeader.getKeys(), entryUncompressedPosition, dataFormat, data);
            case ANUL:
                return Chunk.heartbeatChunk();
            case ANE1:
                return Chunk.errorChunk();
            case AEP1:
                return readParentChunk(input, streamHeader.getKeys(), dataFormat);
            case AEND:
                return Chunk.endChunk();
            default:
                throw new InvalidChunkDataFormatException(dataFormat);
        }
    }

    /**
     * Moves past one chunk without decrypting its payload, but still checks the header checksum so
     * a corrupted size is rejected rather than used as the skip length. Returns true when more
     * chunks may follow, false on an error or end chunk.
     */
    boolean skipChunk(DataInput input, ChunkStreamHeader streamHeader) throws IOException {
        int dataFormat = input.readInt32();

        switch (dataFormat) {
            case AEN1: {
                int uncompressedSize = input.readInt32();
                short checksum = input.readInt16();
                verifyUncompressedHeader(dataFormat, uncompressedSize, checksum);
                // keyId + tag + data
                input.skip(2 + 16 + uncompressedSize);
                return true;
            }
            case AE41: {
                int uncompressedSize = input.readInt32();
                int compressedSize = input.readInt32();
                short checksum = input.readInt16();
                verifyCompressedHeader(dataFormat, uncompressedSize, compressedSize, checksum);
                // Same layout as above, but the payload on the wire is compressedSize bytes.
                input.skip(2 + 16 + compressedSize);
                return true;
            }
            case AEP1: {
                // Parent chunks hold only a size and tag, so reading and verifying them consumes
                // the whole chunk.
                readParentChunk(input, streamHeader.getKeys(), dataFormat);
                return true;
            }
            case ANUL:
                return true;
            case ANE1:
            case AEND:
                return false;
            default:
                throw new InvalidChunkDataFormatException(dataFormat);
        }
    }

    private Chunk readUncompressedChunk(DataInput input, List<SecureKey> secretKeys, long entryUncompressedPosition, int dataFormat, ByteBuffer data) throws IOException {
        int uncompressedSize = input.readInt32();

        short checksum = input.readInt16();
        verifyUncompressedHeader(dataFormat, uncompressedSize, checksum);

        // The payload must fit both the read buffer and the caller's buffer.
        if (uncompressedSize > encryptedChunk.length || uncompressedSize > data.capacity()) {
            throw new InvalidChunkUncompressedSizeException(uncompressedSize);
        }

        // keyId selects the decryption key and must index the stream's key list.
        short keyId = input.readInt16();
        verifyKeyId(secretKeys, keyId);

        // IV input is tag, size, checksum and entry position, 4 + 4 + 2 + 8 = 18 bytes, binding
        // the IV to where the chunk falls in the entry.
        ByteBufferDataOutput dataOutput = new ByteBufferDataOutput(scratch);
        dataOutput.writeInt32(dataFormat);
        dataOutput.writeInt32(uncompressedSize);
        dataOutput.writeInt16(checksum); // use 16bit checksum as the Integrity Code
        dataOutput.writeInt64(entryUncompressedPosition);
        byte[] iv = dataIntegrityService.iv(scratch, 0, 18);

        input.readFully(tag, 0, tag.length);
        input.readFully(encryptedChunk, 0, uncompressedSize);

        // Decrypts straight into the caller's array, so uncompressed data needs no further copy.
        decryption.decryptGCM(secretKeys.get(keyId), iv, tag, encryptedChunk, 0, uncompressedSize, data.array(), 0);

        data.limit(uncompressedSize);
        return Chunk.dataChunk(0,uncompressedSize, data.array());
    }

    private Chunk readLz4Chunk(DataInput input, List<SecureKey> secretKeys, long entryUncompressedPosition, int dataFormat, ByteBuffer data) throws IOException {
        int uncompressedSize = input.readInt32();
        int compressedSize = input.readInt32();

        short checksum = input.readInt16();
        verifyCompressedHeader(dataFormat, uncompressedSize, compressedSize, checksum);

        // Decompressed output must fit the caller's buffer, and the compressed payload must fit
        // both internal chunk buffers.
        if (uncompressedSize > data.capacity()) {
            throw new InvalidChunkUncompressedSizeException(uncompressedSize);
        }
        if (compressedSize > encryptedChunk.length || compressedSize > compressedChunk.length) {
            throw new InvalidChunkCompressedSizeException(uncompressedSize, compressedSize);
        }

        short keyId = input.readInt16();
        verifyKeyId(secretKeys, keyId);

        // Same IV layout as the uncompressed case plus compressedSize, giving 22 bytes.
        ByteBufferDataOutput dataOutput = new ByteBufferDataOutput(scratch);
        dataOutput.writeInt32(dataFormat);
        dataOutput.writeInt32(uncompressedSize);
        dataOutput.writeInt32(compressedSize);
        dataOutput.writeInt16(checksum); // use 16bit checksum as the Integrity Code
        dataOutput.writeInt64(entryUncompressedPosition);
        byte[] iv = dataIntegrityService.iv(scratch, 0, 22);

        input.readFully(tag, 0, tag.length);
        input.readFully(encryptedChunk, 0, compressedSize);

        // Decrypts into compressedChunk first, then LZ4 expands it into the caller's array.
        decryption.decryptGCM(secretKeys.get(keyId), iv, tag, encryptedChunk, 0, compressedSize, compressedChunk, 0);
        lz4.decompress(compressedChunk, 0, compressedSize, data.array(), 0);

        data.limit(uncompressedSize);
        return Chunk.dataChunk(0, uncompressedSize, data.array());
    }

    /**
     * The tag is read into the shared tag buffer and checked before a parent chunk of the given
     * size is returned.
     */
    private Chunk readParentChunk(DataInput input, List<SecureKey> secretKeys, int dataFormat) throws IOException {
        int uncompressedSize = input.readInt32();

        input.readFully(tag, 0, tag.length);

        verifyParent(secretKeys, dataFormat, uncompressedSize, tag);
        return Chunk.parentChunk(uncompressedSize);
    }

    private void verifyKeyId(List<SecureKey> secretKeys, short keyId) throws IOException {
        // Rejects negative ids, which a signed 16-bit read can yield, as well as ids past the end
        // of the list.
        if (keyId < 0 || keyId >= secretKeys.size()) {
            throw new InvalidChunkKeyIdException(keyId, (short) secretKeys.size());
        }
    }

    /**
     * Authenticates the tag over empty data with the first stream key; the IV comes from the tag
     * and size only, 8 bytes.
     */
    private void verifyParent(List<SecureKey> secretKeys, int dataFormat, int uncompressedSize, byte[] tag) throws IOException {
        Preconditions.checkArgument(dataFormat == AEP1);

        if (uncompressedSize < 0) {
            throw new InvalidChunkUncompressedSizeException(uncompressedSize);
        }

        ByteBufferDataOutput output = new ByteBufferDataOutput(scratch);
        output.writeInt32(dataFormat);
        output.writeInt32(uncompressedSize);
        byte[] iv = dataIntegrityService.iv(scratch, 0, 8);

        // decrypt with no data as we don't transmit data for this chunk type
        decryption.decryptGCM(secretKeys.get(0), iv, tag, EMPTY, 0, 0, EMPTY, 0);
    }

    /**
     * Recomputes the checksum over the tag and size, 8 bytes, and compares it with the stored one;
     * a negative size is rejected before that.
     */
    private void verifyUncompressedHeader(int dataFormat, int uncompressedSize, short checksum) throws IOException {
        Preconditions.checkArgument(dataFormat == AEN1);

        if (uncompressedSize < 0) {
            throw new InvalidChunkUncompressedSizeException(uncompressedSize);
        }

        ByteBufferDataOutput output = new ByteBufferDataOutput(scratch);
        output.writeInt32(dataFormat);
        output.writeInt32(uncompressedSize);

        short calculated = dataIntegrityService.checksum(scratch, 0, 8);
        if (checksum != calculated) {
            throw new InvalidChunkChecksumException(checksum, calculated);
        }
    }

    /**
     * Like verifyUncompressedHeader but covers 12 bytes, and also rejects a compressed size that
     * is negative or larger than the uncompressed size.
     */
    private void verifyCompressedHeader(int dataFormat, int uncompressedSize, int compressedSize, short checksum) throws IOException {
        Preconditions.checkArgument(dataFormat == AE41);

        if (uncompressedSize < 0) {
            throw new InvalidChunkUncompressedSizeException(uncompressedSize);
        }

        if (compressedSize < 0 || uncompressedSize < compressedSize) {
            throw new InvalidChunkCompressedSizeException(uncompressedSize, compressedSize);
        }

        ByteBufferDataOutput output = new ByteBufferDataOutput(scratch);
        output.writeInt32(dataFormat); // 0
        output.writeInt32(uncompressedSize); // 4
        output.writeInt32(compressedSize);  // 8

        short calculated = dataIntegrityService.checksum(scratch, 0, 12);
        if (checksum != calculated) {
            throw new InvalidChunkChecksumException(checksum, calculated);
        }
    }
}
