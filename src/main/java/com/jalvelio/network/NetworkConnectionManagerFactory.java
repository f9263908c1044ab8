package com.jalvelio.network;

import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.disk.StorageSystem;

/**
 * Creates the connection managers of jobs that read or write network shares.
 */
public interface NetworkConnectionManagerFactory {
    NetworkConnectionManager create(boolean includeDisabledFeatures);

    /** Makes the network shares that features use known to the storage system. */
    void registerNetworkVolumes(StorageSystem storageSystem);
}
