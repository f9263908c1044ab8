/*
 * Turns the VSS tree stored with a backup into a transfer model with an empty selection. Returns
 * nothing when the backup holds no tree.
 */
package com.jalvelio.service.generic;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.dto.vss.GenericVssTransferModel;
import com.jalvelio.vss.model.VssTreeModel;

import java.io.IOException;
import java.util.Optional;

public class GenericVssBackupModelLookup {

    private final GenericVssModelIO modelIO;

    public GenericVssBackupModelLookup(GenericVssModelIO modelIO) {
        this.modelIO = modelIO;
    }

    public Optional<GenericVssTransferModel> findModel(BackupInfo backupInfo) throws IOException {
        VssTreeModel model = backupInfo.getVssTreeModel();
        // An empty backup tree yields Optional.empty(), and loadFromBackup and findTransferModel
        // pass that straight on.
        if (model.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(modelIO.save(model));
    }
}
