/*
 * Declares the full system recovery feature: whether the host supports it and has it enabled, the
 * model read for a setting store, storing a transfer model into a directory, and finding a stored
 * model in a configuration location or a backup. The defaults report the feature as empty exactly
 * when it is not enabled and take the id and internal name from FeatureType.FSR. DISABLED is a
 * ready implementation for hosts without the feature.
 */
package com.jalvelio.service.fsr.common;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.jalvelio.settings.SettingStore;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

/**
 * The full system recovery feature: whether the host supports it, and its model as set by the user.
 */
public interface FsrFeature extends IdentifiableFeature {

    /**
     * For hosts without full system recovery: never supported, never enabled, and it refuses a new
     * model.
     */
    FsrFeature DISABLED = new FsrFeature() {
        @Override
        public boolean isSupported() {
            return false;
        }

        @Override
        public boolean isEnabled(SettingStore settingStore) {
            return false;
        }

        @Override
        public FsrModel getModel(SettingStore settingStore) {
            // A disabled user model with no lock-down, so isEnabled on the result is false.
            return new FsrModel(new FsrModel.UserModel(false), Optional.empty());
        }

        @Override
        public void setTransferModel(FsrTransferModel transferModel, Path modelDirPath) {
            // Storing any model fails with an unchecked exception, so the declared IOException is
            // never thrown here.
            throw new UnsupportedOperationException("Full system recovery is not supported on this host");
        }

        @Override
        public Optional<FsrModel> getFsrModel(Path configLocation) {
            return Optional.empty();
        }

        @Override
        public Optional<FsrTransferModel> loadFromBackup(BackupInfo backupInfo) {
            return Optional.empty();
        }
    };

    FsrModel getModel(SettingStore settingStore);

    void setTransferModel(FsrTransferModel transferModel, Path modelDirPath) throws IOException;

    default FsrTransferModel createTransferModel(FsrModel model) {
        // Uses the model's effective flag, so a locked-down choice, when present, overrides the
        // user's choice in the transfer model.
        return new FsrTransferModel(model.isEnabled());
    }

    Optional<FsrModel> getFsrModel(Path configLocation);

    Optional<FsrTransferModel> loadFromBackup(BackupInfo backupInfo) throws IOException;

    @Override
    default boolean isEmpty(SettingStore settingStore) {
        // A supported feature whose model is off also counts as empty.
        return !isEnabled(settingStore);
    }

    @Override
    default int getId() {
        return FeatureType.FSR.getId();
    }

    @Override
    default String getInternalName() {
        return FeatureType.FSR.getName();
    }
}
