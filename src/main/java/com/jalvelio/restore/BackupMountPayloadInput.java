package com.jalvelio.restore;

import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.common.RangeList;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;

import java.io.IOException;

/**
 * Opens payload reader providers for a backup mount.
 */
public interface BackupMountPayloadInput {

    /**
     * Opens a payload reader provider with the specified parameters.
     *
     * @param mountId the identifier of the mount
     * @param numberOfFullBackups the number of full backups
     * @param numberOfIncrementalBackups the number of incremental backups
     * @param decryptionService the decryption service
     * @param secureKey the secure key
     * @param mountSize the size of the mount
     * @param ranges the range list
     * @return the payload reader provider
     * @throws IOException if an I/O error occurs
     */
    public PayloadReaderProvider openPayloadReaderProvider(String mountId,
                                                           int numberOfFullBackups,
                                                           int numberOfIncrementalBackups,
                                                           DecryptionService decryptionService,
                                                           SecureKey secureKey,
                                                           long mountSize,
                                                           RangeList ranges) throws IOException;

    /**
     * Connects the network share the payloads are read from. Payloads read from the storage
     * platform need none.
     */
    default void connectPath(NetworkConnectionManager networkConnectionManager) {
    }

}
