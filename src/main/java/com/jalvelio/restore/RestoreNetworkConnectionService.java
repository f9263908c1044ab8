/*
 * Opens and closes network connections for paths used during a restore, with a BackupInfo supplied
 * on connect; EMPTY implements both calls as no-ops.
 */
package com.jalvelio.restore;

import com.jalvelio.backup.BackupInfo;

import java.nio.file.Path;

public interface RestoreNetworkConnectionService {
    static RestoreNetworkConnectionService EMPTY = new RestoreNetworkConnectionService() {
        @Override
        public void connect(Path treePath, BackupInfo backupInfo, boolean login) {

        }

        @Override
        public void close(Path networkPath) {

        }
    };

    void connect(Path treePath, BackupInfo backupInfo, boolean login);

    void close(Path networkPath);
}
