package com.jalvelio.datapack;

import com.jalvelio.common.BigEndian;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * DataPack format types expressed as 4-byte magic tags (big-endian).
 */
public enum DataPackFormatType {

    /** Not Compressed */
    NOT_COMPRESSED(new byte[]{}),
    /** Zfile Compressed */
    ZFILE(new byte[]{}),

    /** Chunked data */
    CHUNKED(new byte[]{}),

    /** Parent data */
    PARENT_DATA(new byte[]{}),

    /** Heartbeat */
    HEARTBEAT(new byte[]{}),

    /** Error */
    ERROR(new byte[]{}),

    /** End of chunk stream */
    END_OF_CHUNKS(new byte[]{})
    ;

    private final byte[] magicBytes;
    DataPackFormatType(byte[] magicBytes) {
        this.magicBytes = magicBytes;
    }

    public int getMagic() {
        return BigEndian.getInt(magicBytes, 0);
    }

    @SuppressFBWarnings("EI_EXPOSE_REP")
    public byte[] getMagicBytes() {
        return magicBytes;
    }
}
