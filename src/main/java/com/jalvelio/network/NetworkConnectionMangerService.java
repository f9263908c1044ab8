package com.jalvelio.network;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.backup.BackupInfo;

import java.nio.file.Path;

/**
 * Interface for managing network connections for different services
 */
public interface NetworkConnectionMangerService {

    /**
     * try to connect to backup network share
     * @param backup
     * @param selectedVolumes
     */
    void connect(StoragePlatformBackupType backup, boolean selectedVolumes);

    /**
     * try to connect to a dataset
     * @param datasetRoot
     * @param datasetInfo
     */
    void connect(Path datasetRoot, BackupInfo datasetInfo);

    /**
     * try to connect to all known backups and datasets
     */
    void connectAll();

    /**
     * disconnect all connections
     */
    void disconnectAll();
}
