/*
 * Creates a StagedBackupEmptyLoggerImpl on each call and ignores the stage results map it is
 * given, so no hashing summary is built.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.dto.tasks.TaskProgressStage;

import java.util.List;
import java.util.Map;

public class StagedBackupEmptyLoggerImplFactory implements StagedBackupLoggerFactory {

    @Override
    public StagedBackupLogger create(Map<TaskProgressStage, List<BackupResult>> results) {
        return new StagedBackupEmptyLoggerImpl();
    }
}
