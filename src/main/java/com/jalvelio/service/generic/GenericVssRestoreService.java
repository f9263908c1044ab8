/*
 * Restore entry point for generic VSS writers. findTransferModel derives the transfer model from
 * the backup's stored tree. createRestoreConfiguration pairs that model with the caller's
 * selection and passes it to the scenario factory. The display name is the localized
 * "ui.vss.writers" string.
 */
package com.jalvelio.service.generic;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.dto.vss.GenericVssTransferModel;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.service.restore.VssRestoreScenarioConfiguration;
import com.jalvelio.service.restore.VssRestoreService;

import java.io.IOException;
import java.util.Optional;

public class GenericVssRestoreService implements VssRestoreService<GenericVssTransferModel> {

    private final StringResource strRes;
    private final GenericVssBackupModelLookup backupModelLookup;
    private final GenericVssRestoreScenarioConfigurationFactory scenarioConfigurationFactory;

    public GenericVssRestoreService(StringResource strRes,
            GenericVssBackupModelLookup backupModelLookup,
            GenericVssRestoreScenarioConfigurationFactory scenarioConfigurationFactory) {
        this.strRes = strRes;
        this.backupModelLookup = backupModelLookup;
        this.scenarioConfigurationFactory = scenarioConfigurationFactory;
    }

    @Override
    public String getName() {
        return strRes.getString("ui.vss.writers");
    }

    @Override
    public Optional<GenericVssTransferModel> findTransferModel(BackupInfo backupInfo) throws IOException {
        // Returns empty when the backup's tree is empty.
        return backupModelLookup.findModel(backupInfo);
    }

    @Override
    public VssRestoreScenarioConfiguration createRestoreConfiguration(GenericVssTransferModel transferModel,
            SelectionModel selectionModel,
            BackupInfo backupInfo,
            IssueHandler issueHandler) {
        // The passed transfer model is changed in place. Any selection it carried, such as the
        // empty one from findModel, is replaced by the caller's, which configure later reads.
        transferModel.setSelectionModel(selectionModel);
        return scenarioConfigurationFactory.createRestoreConfiguration(issueHandler, backupInfo, transferModel);
    }

}
