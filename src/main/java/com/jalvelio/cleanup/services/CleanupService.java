package com.jalvelio.cleanup.services;

import com.jalvelio.dto.tasks.BackupInfo;

import java.util.List;

/**
 * Extra cleanup that runs at the end of the cleanup task.
 */
public interface CleanupService {

    /**
     * @param backupInfos the backups the cleanup task listed; empty when none could be listed
     */
    void cleanup(List<BackupInfo> backupInfos);
}
