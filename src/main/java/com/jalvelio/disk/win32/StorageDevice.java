package com.jalvelio.disk.win32;

/**
 * A storage device as the storage property query describes it.
 */
interface StorageDevice {
    StorageBusType getBusType();
}
