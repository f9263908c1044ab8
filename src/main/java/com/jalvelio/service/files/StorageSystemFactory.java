package com.jalvelio.service.files;

import com.jalvelio.disk.StorageSystem;

/**
 * Gives the storage system for the current settings.
 */
@FunctionalInterface
public interface StorageSystemFactory {
    StorageSystem getStorageSystem();
}
