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
    CHUNKED(new byte[]{'A', 'N', 'C', '1'}),

    /** Parent data */
    PARENT_DATA(new byte[]{}),

    /** Heartbeat */
    HEARTBEAT(new byte[]{'A', 'N', 'U', 'L'}),

    /** Error */
    ERROR(new byte[]{'A', 'N', 'E', '1'}),

    /** End of chunk stream */
    END_OF_CHUNKS(new byte[]{'A', 'E', 'N', 'D'})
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
