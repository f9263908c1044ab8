package com.jalvelio.service.hyperv;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.feature.MutableFeatureService;
import com.jalvelio.common.feature.SelectableFeatureService;
import com.jalvelio.dto.hyperv.HyperVTransferModel;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.service.features.UnsupportedSelectableFeature;
import com.jalvelio.vss.model.VssTreeModel;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.UUID;

/**
 * Backup of Hyper-V virtual machines through the Hyper-V VSS writer.
 */
public interface HyperVFeature extends SelectableFeatureService, MutableFeatureService {

    String getInternalName();

    boolean isSupported();

    boolean isEnabled();

    boolean isRunning();

    /** The class ids of the writers this feature backs up. */
    Collection<UUID> getWriterClassIds();

    /** Replaces the writer tree the model is built over. */
    void updateModel(VssTreeModel vssTreeModel);

    /** The writers found and the user's selection of them. */
    SelectionModel getModel();

    HyperVTransferModel createTransferModel(SelectionModel model);

    HyperVTransferModel getTransferModel();

    Optional<HyperVTransferModel> loadFromBackup(BackupInfo backupInfo) throws IOException;

    /**
     * For hosts without Hyper-V: never supported, no writers and no model; selections are refused.
     */
    class Unsupported extends UnsupportedSelectableFeature implements HyperVFeature {
        public Unsupported() {
            super("Hyper-V");
        }

        @Override
        public String getInternalName() {
            return "HYPERV";
        }

        @Override
        public Collection<UUID> getWriterClassIds() {
            return Collections.emptyList();
        }

        @Override
        public void updateModel(VssTreeModel vssTreeModel) {
            throw unsupported();
        }

        @Override
        public SelectionModel getModel() {
            throw unsupported();
        }

        @Override
        public HyperVTransferModel createTransferModel(SelectionModel model) {
            return new HyperVTransferModel(model);
        }

        @Override
        public HyperVTransferModel getTransferModel() {
            throw unsupported();
        }

        @Override
        public Optional<HyperVTransferModel> loadFromBackup(BackupInfo backupInfo) {
            return Optional.empty();
        }
    }
}
