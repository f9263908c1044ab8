/*
 * Builds StagedBackupLoggerImpl instances that share one StringResource, so callers supply only
 * each run's stage results.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.TaskProgressStage;

import java.util.List;
import java.util.Map;

public class StagedBackupLoggerImplFactory implements StagedBackupLoggerFactory {
    private final StringResource strRes;

    public StagedBackupLoggerImplFactory(StringResource strRes) {this.strRes = strRes;}

    @Override
    public StagedBackupLogger create(Map<TaskProgressStage, List<BackupResult>> results) {
        // Each call creates a new logger, with its own hashing summary, from the given map.
        return new StagedBackupLoggerImpl(strRes, results);
    }
}
