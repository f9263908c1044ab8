package com.jalvelio.service.features;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.dto.vss.GenericVssTransferModel;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.service.generic.GenericVssRestoreScenarioConfigurationFactory;
import com.jalvelio.service.restore.VssRestoreScenarioConfiguration;
import com.jalvelio.service.restore.VssRestoreService;

import java.io.IOException;
import java.util.Optional;

/**
 * Restore of the writers a {@link VssWriterSelectionFeature} backs up: the model is the feature's
 * view of the backup, and the request's selection of the writers is restored as the generic VSS
 * restore restores its own, under the feature's name.
 *
 * @param <T> the feature's model as kept in the backup
 */
public abstract class VssWriterSelectionRestoreService<T> implements VssRestoreService<T> {

    private final VssWriterSelectionFeature<T> feature;
    private final GenericVssRestoreScenarioConfigurationFactory scenarioConfigurationFactory;

    protected VssWriterSelectionRestoreService(VssWriterSelectionFeature<T> feature,
            GenericVssRestoreScenarioConfigurationFactory scenarioConfigurationFactory) {
        this.feature = feature;
        this.scenarioConfigurationFactory = scenarioConfigurationFactory;
    }

    @Override
    public String getName() {
        return feature.getDisplayName();
    }

    @Override
    public Optional<T> findTransferModel(BackupInfo backupInfo) throws IOException {
        return feature.loadFromBackup(backupInfo);
    }

    /**
     * The configuration reads only the selection from the generic model; the writers come from
     * the backup's tree.
     */
    @Override
    public VssRestoreScenarioConfiguration createRestoreConfiguration(T transferModel, SelectionModel selectionModel,
            BackupInfo backupInfo, IssueHandler issueHandler) {
        GenericVssTransferModel writerModel = new GenericVssTransferModel();
        writerModel.setSelectionModel(selectionModel);
        return scenarioConfigurationFactory.createRestoreConfiguration(issueHandler, backupInfo, writerModel);
    }
}
