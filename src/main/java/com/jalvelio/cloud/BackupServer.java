package com.jalvelio.cloud;

/**
 * A storage server as the keeper of the account's backups.
 */
public interface BackupServer {
    BackupsManager getBackupsManager();
}
