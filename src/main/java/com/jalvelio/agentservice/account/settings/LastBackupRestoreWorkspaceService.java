/*
 * Restores the account's workspace settings from its newest online or rollup backup in a single
 * restoreSettings call. It resolves the backup history path and the account credentials, lists the
 * backups, downloads the chosen backup's metadata as a map from tree path to bytes, checks the
 * version recorded there and hands the map to every supported metadata service. Each failure is
 * logged through resource-key messages and is not thrown out of restoreSettings. When checking or
 * saving fails, the allow-dangerous-restores setting decides whether the settings are still
 * written.
 */
package com.jalvelio.agentservice.account.settings;

import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.app.VersionService;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.BackupMetaDownloadService;
import com.jalvelio.backup.OnlineBackupLocationFactory;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.common.meta.MetaDataServiceRegistry;
import com.jalvelio.common.TreePath;
import com.jalvelio.dto.app.VersionInfo;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.BackupType;
import com.jalvelio.security.KeyNotFoundException;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.jalvelio.agentservice.backup.stored.BackupsInfoResult;
import com.jalvelio.service.backup.ExtendedBackupInfo;
import com.jalvelio.agentservice.backup.stored.ListBackupsService;
import com.jalvelio.service.locations.BackupHistoryLocation;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.AllowDangerousWorkspaceRestoresSetting;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of RestoreWorkspaceService that tries to restore the
 * configuration of the last online or rollup backup: it picks the most recent
 * online or rollup backup, downloads its metadata, checks that the version of
 * the metadata is not newer than the current version of the software and then
 * passes the metadata to the supported metadata services.
 */
public class LastBackupRestoreWorkspaceService implements RestoreWorkspaceService {
    private final Logger LOGGER = LoggerFactory.getLogger(LastBackupRestoreWorkspaceService.class);
    private final StringResource strRes;
    private final ListBackupsService listBackupsService;
    private final BackupHistoryLocation backupHistoryLocation;
    private final SettingStore settingStore;
    private final BackupAccountResolverFactory backupAccountResolverFactory;
    private final MetaDataServiceRegistry metaDataServiceRegistry;
    private final VersionService versionService;
    private final AllowDangerousWorkspaceRestoresSetting allowDangerousWorkspaceRestoresSetting;
    private final BackupMetaDownloadService backupMetaDownloadService;

    /**
     * Package-private, so instances come from code in this package; it only stores the
     * collaborators and does no work until restoreSettings is called.
     */
    LastBackupRestoreWorkspaceService(StringResource strRes,
            ListBackupsService listBackupsService,
            BackupHistoryLocation backupHistoryLocation,
            SettingStore settingStore,
            BackupAccountResolverFactory backupAccountResolverFactory,
            MetaDataServiceRegistry metaDataServiceRegistry,
            VersionService versionService,
            AllowDangerousWorkspaceRestoresSetting allowDangerousWorkspaceRestoresSetting,
            BackupMetaDownloadService backupMetaDownloadService) {
        this.strRes = strRes;
        this.listBackupsService = listBackupsService;
        this.backupHistoryLocation = backupHistoryLocation;
        this.settingStore = settingStore;
        this.backupAccountResolverFactory = backupAccountResolverFactory;
        this.metaDataServiceRegistry = metaDataServiceRegistry;
        this.versionService = versionService;
        this.allowDangerousWorkspaceRestoresSetting = allowDangerousWorkspaceRestoresSetting;
        this.backupMetaDownloadService = backupMetaDownloadService;
    }

    @Override
    public void restoreSettings() {
        try {
            Path backupsPath = backupHistoryLocation.resolvePath(settingStore);
            BackupLocationFactory backupLocationFactory = new OnlineBackupLocationFactory(backupsPath);

            // Credentials come from a resolver built with no options; if resolving fails, the
            // exception reaches the catch at the end of this method and nothing is restored.
            AccountCredentials credentials = backupAccountResolverFactory.builder()
                                                                         .build()
                                                                         .resolve()
                                                                         .getCredentials();

            Optional<ExtendedBackupInfo> lastBackup = getBackupsInfoResult(credentials,
                                                                           settingStore,
                                                                           backupLocationFactory);

            // Both cases end the restore here with only a warning: no online or rollup backup
            // exists, or the listing failed and was already logged.
            if (!lastBackup.isPresent()) {
                LOGGER.warn(strRes.getString("restore.workspace.backup.not.found"));
                return;
            }

            // If the download fails, getMetaData logs it and returns empty, so handleMetaData is
            // skipped; the download uses the same credentials as the listing.
            lastBackup.flatMap(backup -> getMetaData(credentials, backup))
                      .ifPresent(this::handleMetaData);
        } catch (Exception ex) {
            // Catches everything thrown above, including runtime exceptions from the download and
            // an exception from the fallback save in handleMetaData, so a failed restore ends in
            // this log entry.
            LOGGER.error(strRes.getString("restore.workspace.error.restore.settings"), ex);
        }
    }

    /**
     * Downloads the metadata of the backup identified by its date. Only the four listed checked
     * exceptions become an empty result, with an error naming the backup's display date; any other
     * exception propagates to restoreSettings.
     */
    private Optional<Map<TreePath, byte[]>> getMetaData(AccountCredentials credentials,
                                                        ExtendedBackupInfo backup) {
        try {
            return Optional.of(backupMetaDownloadService.getMetaData(credentials, backup.getDate()));
        } catch (IOException
                | StoragePlatformException
                | BackupAccountCheckException
                | KeyNotFoundException ex) {
            LOGGER.error(strRes.format("restore.workspace.error.retrieving.meta.data.0",
                                       BackupDate.fromInstant(backup.getDate())
                                                 .toDisplayString()),
                         ex);
            return Optional.empty();
        }
    }

    /**
     * Runs the version check and then the save inside one try, so an exception from either step
     * lands in the catch. With the dangerous-restores setting on, the failure is logged as a
     * warning and saveSettings runs again outside the try, so an exception there propagates to
     * restoreSettings; with it off, the restore stops after logging.
     */
    private void handleMetaData(Map<TreePath, byte[]> data) {
        try {
            metaDataRestoreAllowed(data);
            saveSettings(data);
        } catch (Exception ex) {
            if (allowDangerousWorkspaceRestoresSetting.getValue(settingStore)) {
                LOGGER.warn(ex.getMessage(), ex);
                LOGGER.warn(strRes.getString("restore.workspace.error.continue.restore.settings"));

                saveSettings(data);
            } else {
                LOGGER.error(ex.getMessage(), ex);
                LOGGER.error(strRes.getString("restore.workspace.error.restore.settings"));
            }
        }
    }

    /**
     * Returns normally only when the backup records a version that is not newer than the running
     * one. A missing version and a newer one both throw a plain Exception with the same
     * not-supported message, and the detail is logged only at debug level.
     */
    private void metaDataRestoreAllowed(Map<TreePath, byte[]> metaData) throws Exception {
        Optional<VersionInfo> modelFromMeta = versionService.getModelFromMeta(metaData);

        if (!modelFromMeta.isPresent()) {
            LOGGER.debug(strRes.getString("restore.workspace.meta.version.missing"));
            throw new Exception(strRes.getString("restore.workspace.error.version.not.supported"));
        }

        VersionInfo versionInfo = versionService.getModel();
        VersionInfo metaVersionInfo = modelFromMeta.get();

        // Restore proceeds when the current version equals or is after the backup's version,
        // comparing dot-separated numeric parts as numbers and other parts ignoring case.
        if (compareVersions(versionInfo.getVersion(), metaVersionInfo.getVersion()) < 0) {
            LOGGER.debug(strRes.format("restore.workspace.error.version.mismatch.0.1",
                                       versionInfo.getVersion(),
                                       metaVersionInfo.getVersion()));
            throw new Exception(strRes.getString("restore.workspace.error.version.not.supported"));
        }
    }

    /**
     * Compares part by part and returns the first non-zero result, so its sign matters, not its
     * size. For example, 1.10 against 1.9 is positive because 10 and 9 are compared as numbers. 10
     * against 9b compares as text and is negative because the character 1 sorts before 9.
     * BigInteger keeps digit runs longer than a long from overflowing.
     */
    private static int compareVersions(String left, String right) {
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++) {
            // A missing part counts as 0, so 1.0.0 compares equal to 1 and 1.0.1 comes after 1.
            String a = i < leftParts.length ? leftParts[i] : "0";
            String b = i < rightParts.length ? rightParts[i] : "0";
            int result = a.matches("\\d+") && b.matches("\\d+")
                    ? new BigInteger(a).compareTo(new BigInteger(b))
                    : a.compareToIgnoreCase(b);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * Every supported metadata service receives the same map; if one throws, the remaining
     * services are not called and the exception goes to the caller.
     */
    private void saveSettings(Map<TreePath, byte[]> metaData) {
        metaDataServiceRegistry.allSupported()
                               .forEach(service -> service.restoreMetaData(metaData));
    }

    /**
     * Lists the account's backups with an empty extra list, a fresh status text, the timer
     * disabled and no telemetry. It keeps only online and rollup entries and returns the one with
     * the latest date. A reported error, an IOException or no matching entry each give an empty
     * Optional; other exceptions propagate.
     */
    private Optional<ExtendedBackupInfo> getBackupsInfoResult(AccountCredentials credentials,
                                                              SettingStore settingStore,
                                                              BackupLocationFactory backupLocationFactory) {
        try {
            BackupsInfoResult backupsInfoResult = listBackupsService.getBackupsInfoResult(credentials,
                                                                                          backupLocationFactory,
                                                                                          Collections.emptyList(),
                                                                                          settingStore,
                                                                                          new StatusText(),
                                                                                          true,
                                                                                          TimeoutTimer.DISABLED,
                                                                                          TelemetrySession.NO_OP);
            // The error is checked before the list is read, so a result that carries an error is
            // discarded even if it also lists backups.
            if (backupsInfoResult.getError().isPresent()) {
                LOGGER.error(strRes.getString(backupsInfoResult.getError().get().getResourceKey()));
                return Optional.empty();
            }

            // For example, given an online backup from Monday, a rollup from Tuesday and a newer
            // backup of any other type, the Tuesday rollup is picked.
            return backupsInfoResult.getBackupInfoList()
                                    .stream()
                                    .filter(backup -> backup.getType() == BackupType.ONLINE || backup.getType() == BackupType.ROLLUP)
                                    .max(Comparator.comparing(BackupInfo::getDate));
        } catch (IOException ex) {
            LOGGER.error(strRes.getString("restore.workspace.error.retrieving.backups"), ex);
            return Optional.empty();
        }
    }
}
