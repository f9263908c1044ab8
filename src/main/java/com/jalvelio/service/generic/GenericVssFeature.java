/*
 * Declares the generic VSS feature: support and enablement, its transfer model, a model built over
 * a given VSS writer tree, and a transfer model read back from a backup. UNSUPPORTED is the shared
 * instance of the nested Unsupported class.
 */
package com.jalvelio.service.generic;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.feature.SelectableFeatureService;
import com.jalvelio.dto.vss.GenericVssTransferModel;
import com.jalvelio.service.features.UnsupportedSelectableFeature;
import com.jalvelio.vss.model.VssTreeModel;

import java.io.IOException;
import java.util.Optional;

/**
 * The user's selection of VSS writers, backed up through their own snapshots.
 */
public interface GenericVssFeature extends SelectableFeatureService {

    /**
     * There is a single shared instance because Unsupported's constructor is package-private, so
     * code outside this package uses this field.
     */
    GenericVssFeature UNSUPPORTED = new Unsupported();

    /**
     * For hosts without VSS: never supported or enabled, with no model; selections are refused.
     */
    class Unsupported extends UnsupportedSelectableFeature implements GenericVssFeature {
        Unsupported() {
            super("VSS");
        }

        @Override
        public GenericVssTransferModel getTransferModel() {
            // Throws whatever the inherited unsupported() builds instead of returning a model.
            throw unsupported();
        }

        @Override
        public GenericVssModel getModel(VssTreeModel vssTreeModel) {
            throw unsupported();
        }

        @Override
        public Optional<GenericVssTransferModel> loadFromBackup(BackupInfo backupInfo) {
            // Answers empty instead of throwing, so reading a backup's VSS model on such a host
            // just finds nothing.
            return Optional.empty();
        }
    }

    boolean isSupported();

    boolean isEnabled();

    GenericVssTransferModel getTransferModel();

    GenericVssModel getModel(VssTreeModel vssTreeModel);

    Optional<GenericVssTransferModel> loadFromBackup(BackupInfo backupInfo) throws IOException;
}
