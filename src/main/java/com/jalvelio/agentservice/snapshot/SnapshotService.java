/*
 * Reads and writes the snapshot export and import settings kept in the account's setting store,
 * and validates submitted models. Both directions use the same set of settings: a path, an enabled
 * flag, a credentials-used flag and a credential id, while CredentialsManagerService keeps the
 * credentials themselves under that id. Getters build transfer models from the current store.
 * Setters update credentials first, then the plain settings, then save the store once. Validation
 * passes the model and the stored credential id to LocationModelValidationService, with a
 * file-access aspect for export and an accept-all check for import.
 */
package com.jalvelio.agentservice.snapshot;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.common.NetworkPath;
import com.jalvelio.dto.credentials.CredentialTransferModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.credentials.CredentialsType;
import com.jalvelio.dto.snapshot.SnapshotExportTransferModel;
import com.jalvelio.dto.snapshot.SnapshotImportTransferModel;
import com.jalvelio.dto.snapshot.SnapshotTransferModel;
import com.jalvelio.service.credentials.CredentialsManagerService;
import com.jalvelio.service.credentials.NoCredentialPasswordException;
import com.jalvelio.service.locations.InvalidPathException;
import com.jalvelio.service.locations.LocationModelValidationService;
import com.jalvelio.settings.BooleanSetting;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.StringSetting;
import com.jalvelio.shared.settings.BackupFullModeSetting;
import com.jalvelio.shared.settings.SnapshotBackupEnabledSetting;
import com.jalvelio.shared.settings.SnapshotExportCredentialIdSetting;
import com.jalvelio.shared.settings.SnapshotExportCredentialUsedSetting;
import com.jalvelio.shared.settings.SnapshotExportPathSetting;
import com.jalvelio.shared.settings.SnapshotImportCredentialIdSetting;
import com.jalvelio.shared.settings.SnapshotImportCredentialUsedSetting;
import com.jalvelio.shared.settings.SnapshotImportEnabledSetting;
import com.jalvelio.shared.settings.SnapshotImportPathSetting;
import com.google.common.base.Strings;
import com.sun.jna.Platform;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SnapshotService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SnapshotService.class);

    /**
     * Holds credentials by UUID; the setting stores keep only that UUID as a string.
     */
    private final CredentialsManagerService credentialsManagerService;
    /**
     * Supplies the shared SettingStore that every getter and setter here works on, and saves it.
     */
    private final AccountSettingsManager accountSettingsManager;
    private final LocationModelValidationService modelValidationService;
    private final BackupFullModeSetting backupFullModeSetting;
    /**
     * Import-side settings; each value is read or written against the SettingStore passed in.
     */
    private final SnapshotImportEnabledSetting snapshotImportEnabledSetting;
    private final SnapshotImportPathSetting snapshotImportPathSetting;
    private final SnapshotImportCredentialUsedSetting snapshotImportCredentialUsedSetting;
    private final SnapshotImportCredentialIdSetting snapshotImportCredentialIdSetting;

    /**
     * Export-side settings; the export enabled flag is SnapshotBackupEnabledSetting, and only
     * export also writes the full-mode setting.
     */
    private final SnapshotBackupEnabledSetting snapshotBackupEnabledSetting;
    private final SnapshotExportPathSetting snapshotExportPathSetting;
    private final SnapshotExportCredentialUsedSetting snapshotExportCredentialUsedSetting;
    private final SnapshotExportCredentialIdSetting snapshotExportCredentialIdSetting;
    /**
     * Access check used only when validating export models, chosen by the SnapshotFileAccessAspect
     * qualifier.
     */
    private final FileTesterService.AccessAspect fileAccessAspect;

    @Autowired
    public SnapshotService(CredentialsManagerService credentialsManagerService,
            AccountSettingsManager accountSettingsManager, LocationModelValidationService modelValidationService,
            BackupFullModeSetting backupFullModeSetting, SnapshotImportEnabledSetting snapshotImportEnabledSetting,
            SnapshotImportPathSetting snapshotImportPathSetting,
            SnapshotImportCredentialUsedSetting snapshotImportCredentialUsedSetting,
            SnapshotImportCredentialIdSetting snapshotImportCredentialIdSetting,
            SnapshotBackupEnabledSetting snapshotBackupEnabledSetting, SnapshotExportPathSetting snapshotExportPathSetting,
            SnapshotExportCredentialUsedSetting snapshotExportCredentialUsedSetting,
            SnapshotExportCredentialIdSetting snapshotExportCredentialIdSetting,
            @Qualifier("SnapshotFileAccessAspect") FileTesterService.AccessAspect fileAccessAspect) {
        this.credentialsManagerService = credentialsManagerService;
        this.accountSettingsManager = accountSettingsManager;
        this.modelValidationService = modelValidationService;
        this.backupFullModeSetting = backupFullModeSetting;
        this.snapshotImportEnabledSetting = snapshotImportEnabledSetting;
        this.snapshotImportPathSetting = snapshotImportPathSetting;
        this.snapshotImportCredentialUsedSetting = snapshotImportCredentialUsedSetting;
        this.snapshotImportCredentialIdSetting = snapshotImportCredentialIdSetting;
        this.snapshotBackupEnabledSetting = snapshotBackupEnabledSetting;
        this.snapshotExportPathSetting = snapshotExportPathSetting;
        this.snapshotExportCredentialUsedSetting = snapshotExportCredentialUsedSetting;
        this.snapshotExportCredentialIdSetting = snapshotExportCredentialIdSetting;
        this.fileAccessAspect = fileAccessAspect;
    }

    /**
     * True only when JNA reports a Windows platform; no setting affects the result.
     */
    public boolean isNetworkShareSupported() {
        return Platform.isWindows();
    }

    /**
     * Validation receives the export credential id now in the store (empty if unset) and the
     * export access aspect; any InvalidPathException reaches the caller.
     */
    public void validateModelExport(SnapshotExportTransferModel model) throws InvalidPathException {
        modelValidationService.validateModel(model, getOldId(snapshotExportCredentialIdSetting), fileAccessAspect);
    }

    /**
     * Import validation passes an aspect that finds every path accessible, so the path's access is
     * not tested here.
     */
    public void validateModelImport(SnapshotImportTransferModel model) throws InvalidPathException {
        modelValidationService.validateModel(model, getOldId(snapshotImportCredentialIdSetting), path -> true);
    }

    /**
     * Each call reads the store again. The network flag comes from the stored path, and
     * credentials are looked up by the stored export id, so they are empty when no id is saved or
     * the manager has none under it.
     */
    public SnapshotExportTransferModel getSnapshotExportSettings() {
        SettingStore settingStore = accountSettingsManager.getSettingStore();
        String path = snapshotExportPathSetting.getValue(settingStore);
        return new SnapshotExportTransferModel(snapshotBackupEnabledSetting.getValue(settingStore), path,
                NetworkPath.isNetworkPath(path), snapshotExportCredentialUsedSetting.getValue(settingStore),
                getCredentials(settingStore, snapshotExportCredentialIdSetting),
                backupFullModeSetting.getValue(settingStore));
    }

    /**
     * Same as export but without the full-mode flag, which the import model lacks.
     */
    public SnapshotImportTransferModel getSnapshotImportSettings() {
        SettingStore settingStore = accountSettingsManager.getSettingStore();
        String path = snapshotImportPathSetting.getValue(settingStore);
        return new SnapshotImportTransferModel(snapshotImportEnabledSetting.getValue(settingStore), path,
                NetworkPath.isNetworkPath(path), snapshotImportCredentialUsedSetting.getValue(settingStore),
                getCredentials(settingStore, snapshotImportCredentialIdSetting));
    }

    /**
     * All changes go into the in-memory store first and are saved once at the end. The store is
     * not saved if credential handling failed inside setSnapshotSettings.
     */
    public void setSnapshotExportSettings(SnapshotExportTransferModel snapshotExportTransferModel) throws IOException {
        // setSnapshotSettings changes this same store instance, so the full-mode write and the
        // save below see its changes.
        SettingStore settingStore = accountSettingsManager.getSettingStore();

        setSnapshotSettings(settingStore, snapshotExportTransferModel, snapshotExportCredentialIdSetting,
                snapshotExportPathSetting, snapshotBackupEnabledSetting, snapshotExportCredentialUsedSetting);
        // Written only after setSnapshotSettings returns; an IllegalStateException from it leaves
        // this setting untouched as well.
        backupFullModeSetting.setValue(settingStore, snapshotExportTransferModel.isForceFullEnabled());
        // Persists the store; its IOException is the one this method declares.
        accountSettingsManager.saveSettingsStore();
    }

    public void setSnapshotImportSettings(SnapshotImportTransferModel snapshotImportTransferModel) throws IOException {
        SettingStore settingStore = accountSettingsManager.getSettingStore();

        setSnapshotSettings(settingStore, snapshotImportTransferModel, snapshotImportCredentialIdSetting,
                snapshotImportPathSetting, snapshotImportEnabledSetting, snapshotImportCredentialUsedSetting);
        accountSettingsManager.saveSettingsStore();
    }

    /**
     * Null or empty gives empty; a non-empty value that is not a UUID makes UUID.fromString throw
     * IllegalArgumentException.
     */
    private Optional<UUID> getOldId(StringSetting id) {
        SettingStore settingStore = accountSettingsManager.getSettingStore();
        String credId = id.getValue(settingStore);
        if (Strings.isNullOrEmpty(credId)) {
            return Optional.empty();
        }
        return Optional.of(UUID.fromString(credId));
    }

    /**
     * Any IOException, NoSuchAlgorithmException or NoCredentialPasswordException is logged at debug level and rethrown as IllegalStateException.
     * When it happens, path, enabled and credentials-enabled keep their previous values.
     */
    private void setSnapshotSettings(SettingStore settingStore, SnapshotTransferModel snapshotTransferModel, StringSetting id,
            StringSetting path, BooleanSetting enabled, BooleanSetting credEnabled) {
        try {
            // Credentials are stored or removed based on whether the model carries any, not on its
            // credentials-enabled flag, which is only saved below.
            Optional<CredentialsModel> credentials = snapshotTransferModel.getCredentials();

            String snapshotBackupPathId = id.getValue(settingStore);
            // No id stored yet: a new random UUID is made only when credentials are supplied; with
            // none, nothing changes here.
            if (Strings.isNullOrEmpty(snapshotBackupPathId)) {
                if (credentials.isPresent()) {
                    UUID credentialsId = UUID.randomUUID();
                    credentialsManagerService.addOrReplaceCredentialsModel(
                            new CredentialTransferModel(credentialsId, CredentialsType.USER_SETTINGS, credentials.get()));

                    // The id is recorded only after the manager has accepted the credentials, so a
                    // failed add records no id.
                    id.setValue(settingStore, credentialsId.toString());
                }
            } else {
                // An id exists: credentials are replaced under the same UUID, or removed when the
                // model has none, and the id setting keeps its value either way. A malformed id
                // throws IllegalArgumentException here, which the catch below does not wrap.
                UUID credentialsId = UUID.fromString(snapshotBackupPathId);
                if (credentials.isPresent()) {
                    credentialsManagerService.addOrReplaceCredentialsModel(
                            new CredentialTransferModel(credentialsId, CredentialsType.USER_SETTINGS, credentials.get()));
                } else {
                    credentialsManagerService.removeCredentialModel(credentialsId);
                }
            }
            // Plain settings come after the credential steps; this order is why they stay
            // unchanged when those steps throw.
            path.setValue(settingStore, snapshotTransferModel.getPath());

            enabled.setValue(settingStore, snapshotTransferModel.isEnabled());
            credEnabled.setValue(settingStore, snapshotTransferModel.isCredentialsEnabled());
        } catch (IOException | NoSuchAlgorithmException | NoCredentialPasswordException e) {
            LOGGER.debug(e.getMessage(), e);
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * An unset id gives empty without asking the manager; otherwise the manager's Optional is
     * returned unchanged.
     */
    private Optional<CredentialsModel> getCredentials(SettingStore settingStore, StringSetting id) {
        String snapshotBackupPathId = id.getValue(settingStore);
        if (Strings.isNullOrEmpty(snapshotBackupPathId)) {
            return Optional.empty();
        }
        UUID credentialsId = UUID.fromString(snapshotBackupPathId);
        return credentialsManagerService.getCredentialModel(credentialsId);
    }

}
