package com.jalvelio.service.restore;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.selection.schema.SelectionModel;

import java.io.IOException;
import java.util.Optional;

/**
 * Restores the data of one kind of VSS writer from a backup.
 *
 * @param <T> the writer's model as kept in the backup
 */
public interface VssRestoreService<T> {

    /**
     * The name shown for this kind of data.
     */
    String getName();

    /**
     * The writer's model in the backup; empty when the backup holds nothing to restore for it.
     */
    Optional<T> findTransferModel(BackupInfo backupInfo) throws IOException;

    /**
     * The restore of the selected part of the model.
     */
    VssRestoreScenarioConfiguration createRestoreConfiguration(T transferModel, SelectionModel selectionModel,
                                                               BackupInfo backupInfo, IssueHandler issueHandler);
}
