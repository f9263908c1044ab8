/*
 * Plugs SQL Server into the generic VSS restore flow. The display name comes from string
 * resources, and the backup model is looked up in the backup's meta input. Building the scenario
 * configuration is delegated to the injected factory.
 */
package com.jalvelio.service.sql;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.service.restore.VssRestoreScenarioConfiguration;
import com.jalvelio.service.restore.VssRestoreService;

import java.io.IOException;
import java.util.Optional;

public class SqlRestoreService implements VssRestoreService<SqlBackupModel> {

    private final StringResource strRes;
    /**
     * Finds the SQL backup model inside a backup's metadata.
     */
    private final SqlMetaLookup backupModelLookup;
    private final SqlRestoreScenarioConfigurationFactory scenarioConfigurationFactory;

    public SqlRestoreService(StringResource strRes,
                             SqlMetaLookup backupModelLookup,
                             SqlRestoreScenarioConfigurationFactory scenarioConfigurationFactory) {
        this.strRes = strRes;
        this.backupModelLookup = backupModelLookup;
        this.scenarioConfigurationFactory = scenarioConfigurationFactory;
    }

    @Override
    public String getName() {
        // The display name is read from string resources under "ui.microsoft.sql.server".
        return strRes.getString("ui.microsoft.sql.server");
    }

    @Override
    public Optional<SqlBackupModel> findTransferModel(BackupInfo backupInfo) throws IOException {
        return backupModelLookup.findModel(backupInfo.getMetaInput());
    }

    @Override
    public VssRestoreScenarioConfiguration createRestoreConfiguration(
            SqlBackupModel backupModel,
            SelectionModel selectionModel,
            BackupInfo backupInfo,
            IssueHandler issueHandler) {
        return scenarioConfigurationFactory.createRestoreConfiguration(
                issueHandler,
                backupInfo,
                backupModel,
                selectionModel);
    }
}
