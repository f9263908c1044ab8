/*
 * Serializes the VHD footer fields into their on-disk form. toFooterBytes writes the fields in
 * declaration order, big-endian (the ByteBuffer default). Text and byte-array fields are padded
 * with zeros or truncated to their fixed widths, and the widths add up to exactly 512 bytes. It
 * also overwrites checksum32 with the value it computes.
 */
package com.jalvelio.util.formats.vhd;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The 512-byte footer of a VHD file. Field names carry their size in bits (or bytes, "b").
 */
public class VhdFooter {
    public static final int SIZE = 512;

    public String cookie8b;
    public int features32;
    public int fileFormatVersion32;
    public long dataOffset64;
    public int timeStamp32;
    public String creatorApplication4b;
    public int creatorVersion32;
    public int creatorHostOS32;
    public long originalSize64;
    public long currentSize64;
    public int cylinders16;
    public int heads8;
    public int sectorsPerTrack8;
    public int diskType32;
    public int checksum32;
    public byte[] uniqueId16b;
    public int savedState8;
    public byte[] reserved427b;

    /**
     * The footer in file order, big-endian, with its checksum (the one's complement of the sum
     * of all other bytes) filled in.
     */
    public byte[] toFooterBytes() {
        ByteBuffer buf = ByteBuffer.allocate(SIZE);
        // Characters outside ASCII are replaced during encoding, and only the first 8 bytes are
        // kept.
        buf.put(fixed(cookie8b, 8));
        buf.putInt(features32);
        buf.putInt(fileFormatVersion32);
        buf.putLong(dataOffset64);
        buf.putInt(timeStamp32);
        buf.put(fixed(creatorApplication4b, 4));
        buf.putInt(creatorVersion32);
        buf.putInt(creatorHostOS32);
        buf.putLong(originalSize64);
        buf.putLong(currentSize64);
        // The casts keep only the low bits: 16 for cylinders and 8 each for heads and sectors per
        // track.
        buf.putShort((short) cylinders16);
        buf.put((byte) heads8);
        buf.put((byte) sectorsPerTrack8);
        buf.putInt(diskType32);
        // The checksum slot (offset 64) is remembered and zeroed, so the sum below leaves the
        // checksum field out.
        int checksumPos = buf.position();
        buf.putInt(0);
        buf.put(fixed(uniqueId16b, 16));
        buf.put((byte) savedState8);
        buf.put(fixed(reserved427b, 427));
        byte[] bytes = buf.array();
        int sum = 0;
        for (byte b : bytes) {
            // Masking counts bytes as unsigned: byte -1 adds 255, not -1.
            sum += b & 0xff;
        }
        // One's complement of the sum: a sum of 0x1234 gives 0xFFFFEDCB.
        checksum32 = ~sum;
        // The absolute putInt writes into the same array that wrap shares, at the checksum slot.
        ByteBuffer.wrap(bytes).putInt(checksumPos, checksum32);
        return bytes;
    }

    private static byte[] fixed(String text, int length) {
        return fixed(text != null ? text.getBytes(StandardCharsets.US_ASCII) : null, length);
    }

    private static byte[] fixed(byte[] data, int length) {
        // The result is zero-filled, so a null or short input is padded with zeros and a longer
        // one is cut to length.
        byte[] result = new byte[length];
        if (data != null) {
            System.arraycopy(data, 0, result, 0, Math.min(length, data.length));
        }
        return result;
    }
}
