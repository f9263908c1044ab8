package com.jalvelio.disk.win32;

import com.jalvelio.scan.ItemRecallInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The in/out buffer of the recall control code: the block index and the offset within it, each a
 * 64-bit little-endian value.
 */
final class RsRecallFileInformation {
    private static final int SIZE = 16;

    private RsRecallFileInformation() {
    }

    static byte[] toBytes(ItemRecallInfo recallInfo) {
        return ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(recallInfo.getBlockIndex()).putLong(recallInfo.getBlockOffset()).array();
    }

    static ItemRecallInfo fromBytes(byte[] buffer) {
        ByteBuffer in = ByteBuffer.wrap(buffer, 0, SIZE).order(ByteOrder.LITTLE_ENDIAN);
        return new ItemRecallInfo(in.getLong(), in.getLong());
    }
}
