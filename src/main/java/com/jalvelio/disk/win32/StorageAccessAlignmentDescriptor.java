package com.jalvelio.disk.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * STORAGE_ACCESS_ALIGNMENT_DESCRIPTOR: seven little-endian ints; the physical sector size is at
 * 20.
 */
class StorageAccessAlignmentDescriptor {
    private final ByteBuffer buffer;

    StorageAccessAlignmentDescriptor(byte[] data) {
        buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    int getBytesPerPhysicalSector() {
        return buffer.getInt(20);
    }
}
