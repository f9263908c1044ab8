package com.jalvelio.cache;

/**
 * The record tags of a cache file. A cache holds, per item, the MD5 footprints of its 32 KiB
 * blocks, so that a later backup can send only the blocks that changed.
 */
final class CacheFormat {
    static final long MAGIC = 0x414E434143484531L;
    static final int VERSION = 1;

    /** Ends the records of an entry. */
    static final byte ENTRY_END = 0;
    /** Starts an entry: item id, hash type byte and block size follow. */
    static final byte ENTRY = 1;
    /** One footprint of 16 bytes follows. */
    static final byte FOOTPRINT = 2;
    /** The position of the records of another entry, whose footprints are this entry's. */
    static final byte REFERENCE = 3;
    /** Ends the cache. */
    static final byte END_OF_ENTRIES = 4;

    static final int FOOTPRINT_LENGTH = 16;

    private CacheFormat() {
    }
}
