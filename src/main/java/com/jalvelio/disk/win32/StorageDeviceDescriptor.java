package com.jalvelio.disk.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The fixed header of a STORAGE_DEVICE_DESCRIPTOR; the bus type is the little-endian int at 28.
 */
class StorageDeviceDescriptor implements StorageDevice {
    private final ByteBuffer buffer;

    StorageDeviceDescriptor(byte[] data) {
        buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    public StorageBusType getBusType() {
        return StorageBusType.fromValue(buffer.getInt(28));
    }
}
