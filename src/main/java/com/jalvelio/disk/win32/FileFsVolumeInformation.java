package com.jalvelio.disk.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * FILE_FS_VOLUME_INFORMATION: creation time (0), serial number (8), label length (12), object
 * support flag (16) and the UTF-16 label from offset 18.
 */
class FileFsVolumeInformation {
    private final ByteBuffer buffer;

    FileFsVolumeInformation(byte[] data) {
        buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    public int getVolumeSerialNumber() {
        return buffer.getInt(8);
    }
}
