/*
 * Converts inode flags to a 4-byte little-endian array and back; decode reads only the first four
 * bytes, e.g. 0x10 encodes as 10 00 00 00.
 */
package com.jalvelio.disk.linux;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stores the inode flags as 4 little-endian bytes.
 */
final class AttrEncoder {
    private AttrEncoder() {
    }

    static byte[] encode(int flags) {
        return ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN).putInt(flags).array();
    }

    static int decode(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }
}
