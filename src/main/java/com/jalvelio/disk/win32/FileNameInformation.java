package com.jalvelio.disk.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * FILE_NAME_INFO: the name length in bytes at offset 0 and the UTF-16 name from offset 4. The name
 * is the path on the volume, without the drive.
 */
class FileNameInformation {
    private final ByteBuffer buffer;

    FileNameInformation(byte[] data) {
        buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    public String getFileName() {
        int length = Math.min(buffer.getInt(0), buffer.capacity() - 4);
        return new String(buffer.array(), 4, Math.max(length, 0), StandardCharsets.UTF_16LE);
    }
}
