package com.jalvelio.service.systemstate;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.feature.MutableFeatureService;
import com.jalvelio.common.feature.SelectableFeatureService;
import com.jalvelio.dto.systemstate.SystemStateTransferModel;
import com.jalvelio.service.features.UnsupportedSelectableFeature;
import com.jalvelio.vss.model.VssTreeModel;

import java.io.IOException;
import java.util.Optional;

/**
 * Backup of the Windows system state through its VSS writers.
 */
public interface SystemStateFeature extends SelectableFeatureService, MutableFeatureService {

    boolean isSupported();

    boolean isEnabled();

    boolean isRunning();

    /** Reads the writers from the host into the model. */
    SystemStateModel updateModel();

    /** The model over the given writer tree, such as one taken from a backup. */
    SystemStateModel updateModel(VssTreeModel vssTreeModel);

    SystemStateTransferModel createTransferModel(SystemStateModel model);

    Optional<SystemStateTransferModel> loadFromBackup(BackupInfo backupInfo) throws IOException;

    /**
     * For hosts without a system state: never supported, no model, and selections are refused.
     */
    class Unsupported extends UnsupportedSelectableFeature implements SystemStateFeature {
        public Unsupported() {
            super("System state");
        }

        @Override
        public SystemStateModel updateModel() {
            throw unsupported();
        }

        @Override
        public SystemStateModel updateModel(VssTreeModel vssTreeModel) {
            throw unsupported();
        }

        @Override
        public SystemStateTransferModel createTransferModel(SystemStateModel model) {
            return new SystemStateTransferModel(model.getSelectionModel());
        }

        @Override
        public Optional<SystemStateTransferModel> loadFromBackup(BackupInfo backupInfo) {
            return Optional.empty();
        }
    }
}
