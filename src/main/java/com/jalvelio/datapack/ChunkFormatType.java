package com.jalvelio.datapack;

import com.jalvelio.common.BigEndian;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * DataPack chunk format types expressed as 4-byte magic tags (big-endian).
 */
public enum ChunkFormatType {
    /** Not Compressed */
    UNCOMPRESSED(DataPackFormatType.NOT_COMPRESSED.getMagicBytes(),false),
    /** Lz4 Compressed */
    LZ4(new byte[]{}, false),
    /** Zfile Compressed */
    ZFILE(DataPackFormatType.ZFILE.getMagicBytes(), false),
    /** Not Compressed Encrypted */
    ENCRYPTED_UNCOMPRESSED(new byte[]{'A', 'E', 'N', '1'}, true),
    /** Lz4 Compressed Encrypted */
    ENCRYPTED_LZ4(new byte[]{'A', 'E', '4', '1'}, true),
    /** Zfile Compressed Encrypted */
    ENCRYPTED_ZFILE(new byte[]{}, true),
    /** Encrypted parent */
    ENCRYPTED_PARENT(new byte[]{'A', 'E', 'P', '1'}, true),
    /** Parent */
    PARENT(DataPackFormatType.PARENT_DATA.getMagicBytes(), false),
    /** Parent offset */
    PARENT_OFFSET(new byte[]{}, false),
    /** Heartbeat */
    HEARTBEAT(DataPackFormatType.HEARTBEAT.getMagicBytes(), false),
    /** Error */
    ERROR(DataPackFormatType.ERROR.getMagicBytes(), false),
    /** End of chunk stream */
    END_OF_CHUNKS(DataPackFormatType.END_OF_CHUNKS.getMagicBytes(), false),
    ;

    private final byte[] magicBytes;
    private final boolean encrypted;
    ChunkFormatType(byte[] magicBytes, boolean encrypted) {
        this.magicBytes = magicBytes;
        this.encrypted = encrypted;
    }

    public int getMagic() {
        return BigEndian.getInt(magicBytes, 0);
    }

    @SuppressFBWarnings("EI_EXPOSE_REP")
    public byte[] getMagicBytes() {
        return magicBytes;
    }

    public static ChunkFormatType valueOf(int magic) {
        for (ChunkFormatType t:values())
            if (t.getMagic() == magic)
                return t;
        throw new IllegalArgumentException("Invalid magic number");
    }


    public boolean isEncrypted() {
        return encrypted;
    }
}
