/*
 * Builds the VSS restore configuration for one SQL backup from an issue handler, backup info,
 * backup model and selection; SqlRestoreService delegates to it, passing its arguments in this
 * order.
 */
package com.jalvelio.service.sql;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.service.restore.VssRestoreScenarioConfiguration;

public interface SqlRestoreScenarioConfigurationFactory {
    VssRestoreScenarioConfiguration createRestoreConfiguration(IssueHandler issueHandler,
                                                               BackupInfo backupInfo,
                                                               SqlBackupModel backupModel,
                                                               SelectionModel selectionModel);
}
