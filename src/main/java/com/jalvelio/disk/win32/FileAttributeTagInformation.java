package com.jalvelio.disk.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * FILE_ATTRIBUTE_TAG_INFO: the file attributes at offset 0 and the reparse tag at offset 4,
 * little-endian.
 */
class FileAttributeTagInformation {
    private final ByteBuffer buffer;

    FileAttributeTagInformation(byte[] data) {
        buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    public int getReparseTag() {
        return buffer.getInt(4);
    }
}
