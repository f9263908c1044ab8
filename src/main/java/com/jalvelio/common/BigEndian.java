/*
 * Reads and writes 32-bit ints with the most significant byte first. The caller must leave four
 * bytes starting at offset, or the array access throws.
 */
package com.jalvelio.common;

/**
 * Big-endian reads and writes of ints in byte arrays.
 */
public final class BigEndian {

    private BigEndian() {
    }

    public static int getInt(byte[] data, int offset) {
        // Masking with 0xff stops sign extension. For example, the bytes 00 00 01 02 give 258.
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    public static void putInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }
}
