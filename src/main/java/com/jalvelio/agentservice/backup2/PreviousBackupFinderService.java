/*
 * Chooses the earlier backup that a new incremental online backup builds on, or none for a full
 * backup. findBaseBackup lists the stored backups, adding the local-copy folder when that feature
 * is enabled, drops stale ones, and asks getCommonBaseBackup which date to build on. A backup for
 * that date is taken from the local backup history if it is there; otherwise it is fetched through
 * the download service. No state is kept between calls: the collaborators are injected and the
 * per-run services arrive as arguments.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.backup.BackupContext;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupFinder;
import com.jalvelio.backup.BackupHistory;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.localcopy.LocalCopyModel;
import com.jalvelio.dto.tasks.BackupType;
import com.jalvelio.agentservice.localcopy.LocalCopyListBackupService;
import com.jalvelio.security.KeyNotFoundException;
import com.jalvelio.service.backup.BackupDownloadService;
import com.jalvelio.agentservice.backup.stored.BackupLocationSource;
import com.jalvelio.agentservice.backup.stored.BackupsInfoResult;
import com.jalvelio.agentservice.backup.stored.ListBackupsService;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.progress.Progress;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PreviousBackupFinderService {
    private static final Logger LOGGER = LoggerFactory.getLogger(PreviousBackupFinderService.class);

    private final LocalCopyFeatureService localCopyFeatureService;
    private final LayoutService layoutService;
    private final FileService fileService;
    private final ObjectMapper objectMapper;
    private final StringResource stringResource;
    private final LocalCopyListBackupService localCopyListBackupService;
    private final ListBackupsService listBackupsService;

    @Autowired
    PreviousBackupFinderService(StringResource stringResource,
                                LocalCopyFeatureService localCopyFeatureService,
                                LayoutService layoutService,
                                FileService fileService,
                                ObjectMapper objectMapper,
                                LocalCopyListBackupService localCopyListBackupService,
                                ListBackupsService listBackupsService) {
        this.stringResource = stringResource;
        this.layoutService = layoutService;
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.localCopyFeatureService = localCopyFeatureService;
        this.localCopyListBackupService = localCopyListBackupService;
        this.listBackupsService = listBackupsService;
    }

    /**
     * Returns empty when a full backup is requested or when no online backup survives the stale
     * filter; otherwise returns the base backup, from local history or downloaded. A listing error
     * is thrown as PreviousBackupNotFoundException, which is an IOException, so it travels with
     * the other declared I/O failures.
     */
    Optional<BackupInfo> findBaseBackup(
            AccountCredentials credentials,
            BackupContext backupContext,
            BackupFinder backupFinder,
            BackupLocationFactory backupLocationFactory,
            BackupDownloadService backupDownloadService,
            SettingStore settingStore,
            StatusText statusText,
            Progress progress,
            boolean full,
            TimeoutTimer timeoutTimer,
            TelemetrySession telemetrySession)
            throws StoragePlatformException, IOException, KeyNotFoundException, BackupAccountCheckException {

        if (full) {
            LOGGER.info(stringResource.getString("full.backup.selected"));
            return Optional.empty();
        } else {
            LocalCopyModel localCopyModel = localCopyFeatureService.getModel();
            // The local-copy location joins the search only when the feature is enabled; its path
            // comes from the model and the source is tied to the account id.
            List<BackupLocationSource> backupLocationSources = localCopyModel.isEnabled() ?
                    Collections.singletonList(BackupLocationSource.localCopies(Paths.get(localCopyModel.getPath()), credentials.getAccountId()))
                    : Collections.emptyList();

            BackupsInfoResult backupsInfoResult = this.listBackupsService.getBackupsInfoResult(
                    credentials, backupLocationFactory, backupLocationSources, settingStore, statusText, true, timeoutTimer, telemetrySession);

            // A listing error stops the search rather than falling back to a full backup; the
            // message is the localized text for the error's resource key.
            if (backupsInfoResult.getError().isPresent()) {
                BackupsInfoResult.Error error = backupsInfoResult.getError().get();
                String message = stringResource.getString(error.getResourceKey());
                throw new PreviousBackupNotFoundException(message);
            }

            // Entries without metadata are kept; only those whose metadata marks them stale are
            // dropped. Sorting newest first matters because getCommonBaseBackup reads index 0 of
            // the online list as the latest online backup.
            List<com.jalvelio.dto.tasks.BackupInfo> backupInfoList = backupsInfoResult.getBackupInfoList().stream()
                    .filter(info -> !info.getBackupMetadata().isPresent()
                            || !info.getBackupMetadata().get().isStale())
                    .sorted(Comparator.comparing(com.jalvelio.dto.tasks.BackupInfo::getDate).reversed())
                    .collect(Collectors.toList());

            // Filtering keeps the descending order, so the first online entry is the newest.
            List<com.jalvelio.dto.tasks.BackupInfo> onlineBackups = backupInfoList.stream()
                    .filter(backupInfo -> backupInfo.getType() == BackupType.ONLINE)
                    .collect(Collectors.toList());
            // With no online backup there is nothing to build on, so the caller gets empty even if
            // local copies exist.
            if (onlineBackups.isEmpty()) {
                LOGGER.info(stringResource.getString("no.previous.backup.detected"));
                return Optional.empty();
            }

            // The full list, not just the online entries, is passed so the local-copy service can
            // pick local copies out of it.
            Instant commonBackup = getCommonBaseBackup(backupInfoList, onlineBackups);
            BackupDate backupDate = BackupDate.fromInstant(commonBackup);

            // look for the previous backup in the local backup history first
            BackupHistory backupHistory = new BackupHistory(
                    backupLocationFactory.getBackupHistoryPath(),
                    backupFinder,
                    stringResource,
                    this.layoutService,
                    this.fileService,
                    this.objectMapper);

            Optional<BackupInfo> localBackupOptional = backupHistory.getBackup(
                    credentials,
                    backupDate,
                    StoragePlatformBackupType.ONLINE,
                    settingStore);

            // A hit in local history means nothing has to be downloaded.
            if (localBackupOptional.isPresent()) {
                LOGGER.info(stringResource.format("previous.backup.found.for", backupDate.toDisplayString()));
                return localBackupOptional;
            }

            // The download context is built for the chosen date, so the fetched backup is the one
            // the history lookup missed.
            LOGGER.info(stringResource.format("retrieving.index.of.previous.backup.for", backupDate.toDisplayString()));
            BackupInfo backupInfo = backupDownloadService.downloadPreviousBackup(
                    credentials,
                    backupLocationFactory,
                    backupContext.getBackupDownloadContext(backupDate),
                    progress,
                    Optional.empty()
            );

            return Optional.of(backupInfo);
        }
    }

    /**
     * Prefers the first local copy in retention over the newest online backup. For example, if the
     * newest online backup is at 10:00 and the first local copy is at 08:00, it returns 08:00 and
     * logs the patching message; with no local copy in retention it returns 10:00.
     */
    private Instant getCommonBaseBackup(List<com.jalvelio.dto.tasks.BackupInfo> backups,
                                        List<com.jalvelio.dto.tasks.BackupInfo> onlineBackups) {
        List<com.jalvelio.dto.tasks.BackupInfo> localCopyBackups = this.localCopyListBackupService.listLocalBackupsInRetention(backups, true);

        // The caller returns early when onlineBackups is empty, so index 0 exists here.
        Instant mostResentOnlineBackup = onlineBackups.get(0).getDate();
        if (localCopyBackups.isEmpty()) {
            return mostResentOnlineBackup;
        }

        Instant mostResentLocalCopy = localCopyBackups.get(0).getDate();
        // The message is logged only when the dates differ; the local copy's date is returned
        // either way.
        if (!mostResentLocalCopy.equals(mostResentOnlineBackup)) {
            LOGGER.info(MessageFormat.format(stringResource.getString("patching.older.localcopy.0"),
                    BackupDate.fromInstant(mostResentLocalCopy).toDisplayString()));
        }

        return mostResentLocalCopy;
    }

}
