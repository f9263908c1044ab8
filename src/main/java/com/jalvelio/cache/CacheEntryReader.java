/*
 * Reads the footprints of one cache entry from input, which it shares with CacheReader. The reader
 * starts at the entry's records and reads FOOTPRINT records one at a time. When it meets a
 * REFERENCE record it jumps to the records that reference names and carries on there, until an
 * ENTRY_END ends the reading. The static skipRecords lets CacheReader find where the next entry
 * begins without reading the footprints.
 */
package com.jalvelio.cache;

import com.jalvelio.common.hash.HashType;

import java.io.IOException;

/**
 * Reads the footprints of one cache entry, following a reference to the entry that holds them.
 */
public class CacheEntryReader {
    private final SeekableByteChannelCacheDataInput input;
    private final int itemId;
    private final HashType hashType;
    private final int blockSize;
    private final long recordsPosition;
    /**
     * The position of the next record to read. After a reference, this lies inside another entry's
     * records.
     */
    private long position;

    CacheEntryReader(SeekableByteChannelCacheDataInput input, int itemId, byte hashType, int blockSize, long recordsPosition)
            throws IOException {
        this.input = input;
        this.itemId = itemId;
        // An unknown hash type byte makes the constructor throw an IOException, so a reader always
        // holds a valid type.
        this.hashType = toHashType(hashType);
        this.blockSize = blockSize;
        this.recordsPosition = recordsPosition;
        this.position = recordsPosition;
    }

    private static HashType toHashType(byte value) throws IOException {
        for (HashType type : HashType.values()) {
            if (type.byteValue == value) {
                return type;
            }
        }
        throw new IOException("invalid cache hash type " + value);
    }

    /** Where the records after those of the entry at records start. */
    static long skipRecords(SeekableByteChannelCacheDataInput input, long records) throws IOException {
        // References are skipped, not followed, so the result is the end of this entry's own
        // records. Example: records at 100 holding a footprint (1+16 bytes), a reference (1+8
        // bytes), then ENTRY_END at 126 gives 127.
        input.seek(records);
        while (true) {
            byte tag = input.readInt8();
            switch (tag) {
                case CacheFormat.ENTRY_END:
                    return input.position();
                case CacheFormat.FOOTPRINT:
                    input.seek(input.position() + CacheFormat.FOOTPRINT_LENGTH);
                    break;
                case CacheFormat.REFERENCE:
                    input.seek(input.position() + Long.BYTES);
                    break;
                default:
                    // The reported position is that of the bad tag byte itself, one before where
                    // the read left off.
                    throw new IOException("invalid cache record tag " + tag + " at " + (input.position() - 1));
            }
        }
    }

    public int getItemId() {
        return itemId;
    }

    public HashType getHashType() {
        return hashType;
    }

    public int getBlockSize() {
        return blockSize;
    }

    /** Reads the next footprint into buffer and returns it, or returns null after the last. */
    public byte[] readFootprint(byte[] buffer) throws IOException {
        while (true) {
            // Seeks on every call because the shared input may have been moved by CacheReader or
            // another entry reader since the last call.
            input.seek(position);
            byte tag = input.readInt8();
            switch (tag) {
                case CacheFormat.ENTRY_END:
                    return null;
                case CacheFormat.FOOTPRINT:
                    // buffer must hold at least 16 bytes. The same array is returned and is
                    // overwritten by the next call.
                    input.readFully(buffer, 0, CacheFormat.FOOTPRINT_LENGTH);
                    position = input.position();
                    return buffer;
                case CacheFormat.REFERENCE:
                    // The referenced entry's ENTRY_END also ends this reading, because after the
                    // jump the loop only reads the referenced records.
                    position = input.readInt64();
                    break;
                default:
                    throw new IOException("invalid cache record tag " + tag + " at " + position);
            }
        }
    }

    /** Starts reading the footprints from the first again. */
    public void reset() {
        // Goes back to this entry's own records, even if a reference was followed.
        position = recordsPosition;
    }
}
