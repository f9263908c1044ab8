package com.jalvelio.disk.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * FILE_EA_INFORMATION: the size of the file's extended attributes, little-endian at offset 0.
 */
class FileEaInformation {
    private final ByteBuffer buffer;

    FileEaInformation(byte[] data) {
        buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    public int getEaSize() {
        return buffer.getInt(0);
    }
}
