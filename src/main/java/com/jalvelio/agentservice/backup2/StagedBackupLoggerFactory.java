/*
 * Builds a StagedBackupLogger from backup results grouped by task progress stage.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.dto.tasks.TaskProgressStage;

import java.util.List;
import java.util.Map;

public interface StagedBackupLoggerFactory {
    StagedBackupLogger create(Map<TaskProgressStage, List<BackupResult>> results);
}
