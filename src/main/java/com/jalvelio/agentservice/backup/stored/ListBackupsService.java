/*
 * Builds one newest-first list of the backups an account can see. It merges backups held on the
 * storage platform with layouts found in the local backup-history directory and in any additional
 * backup locations. The public overloads turn a status sink and a timeout, or no cancellation,
 * into one private worker, which opens a DecryptionService for the whole call and keeps only
 * layouts that pass a key check against the account's encryption key. Cached layouts newer than
 * the newest platform backup become PENDING entries; older ones give way to the platform entry of
 * the same date or are logged as orphans. Platform failures become an error code on the result
 * instead of an exception, and the additional locations are still listed afterwards.
 */
package com.jalvelio.agentservice.backup.stored;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.agentframework.tasks.dto.TaskDto;
import com.jalvelio.agentservice.cloud.StoragePlatformBackupsFactory;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.LocalCopyMetadataService;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.backup.payload.Payloads;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.AccountDisabledException;
import com.jalvelio.cloud.AccountNotFoundException;
import com.jalvelio.cloud.StoragePlatformBackupInfo;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.UnauthorizedException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.dto.backup.BackupMode;
import com.jalvelio.dto.backup.LocalCopyMetadata;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.BackupType;
import com.jalvelio.payload.PayloadType;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.service.backup.ExtendedBackupInfo;
import com.jalvelio.service.local.copy.LocalCopyPatchChainValidator;
import com.jalvelio.settings.SettingStore;
import com.talrotro.telemetry.TelemetrySession;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ListBackupsService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ListBackupsService.class);

    private final StoragePlatformBackupsFactory storagePlatformBackupsFactory;
    private final SecurityServiceProvider securityServiceProvider;
    private final StringResource strRes;
    private final LayoutService layoutService;
    private final LocalCopyMetadataService localCopyMetadataService;
    private final Payloads payloads;
    private final LocalCopyPatchChainValidator localCopyPatchChainValidator;

    @Autowired
    public ListBackupsService(StoragePlatformBackupsFactory storagePlatformBackupsFactory, SecurityServiceProvider securityServiceProvider,
                              StringResource stringResource, LayoutService layoutService, LocalCopyMetadataService localCopyMetadataService,
                              Payloads payloads, LocalCopyPatchChainValidator localCopyPatchChainValidator) {
        Preconditions.checkNotNull(securityServiceProvider, "securityServiceProvider");
        Preconditions.checkNotNull(stringResource, "stringResource");
        Preconditions.checkNotNull(layoutService, "layoutService");

        this.storagePlatformBackupsFactory = storagePlatformBackupsFactory;
        strRes = stringResource;
        this.layoutService = layoutService;
        this.localCopyMetadataService = localCopyMetadataService;
        this.securityServiceProvider = securityServiceProvider;
        this.payloads = payloads;
        this.localCopyPatchChainValidator = localCopyPatchChainValidator;
    }

    /**
     * Lists as below, the platform listing cancelled once {@code timeoutTimer} expires.
     */
    public BackupsInfoResult getBackupsInfoResult(AccountCredentials accountCredentials, BackupLocationFactory backupLocations,
                                                  List<BackupLocationSource> additionalBackupLocationSources,
                                                  SettingStore settingStore, StatusText statusText, boolean listAll,
                                                  TimeoutTimer timeoutTimer, TelemetrySession telemetrySession) throws IOException {
        return getBackupsInfoResult(accountCredentials, backupLocations, additionalBackupLocationSources, settingStore,
                statusText, listAll, timeoutTimer, telemetrySession, Optional.empty());
    }

    /**
     * As above, listing the platform's backups through the alternate storage server where one is given.
     */
    public BackupsInfoResult getBackupsInfoResult(AccountCredentials accountCredentials, BackupLocationFactory backupLocations,
                                                  List<BackupLocationSource> additionalBackupLocationSources,
                                                  SettingStore settingStore, StatusText statusText, boolean listAll,
                                                  TimeoutTimer timeoutTimer, TelemetrySession telemetrySession,
                                                  Optional<String> alternateServer) throws IOException {
        Consumer<String> statusMessage = text -> statusText.set(StatusLevel.INFO, text);
        // Wraps the timer as a token that reports cancellation once the timer has expired or once
        // the token itself is cancelled, so the worker only ever deals with a token and never with
        // the timer.
        CancellationToken timeoutToken = new CancellationToken() {
            @Override
            public boolean isCancelled() {
                return timeoutTimer.expired() || super.isCancelled();
            }
        };
        return getBackupsInfoResult(accountCredentials, backupLocations, additionalBackupLocationSources, settingStore,
                statusMessage, listAll, timeoutToken, alternateServer);
    }

    /**
     * Lists with no cancellation and no alternate server. Each status message replaces the value
     * held in the given reference, so a caller only sees the most recent message.
     */
    public BackupsInfoResult getBackupsInfoResult(AccountCredentials accountCredentials, BackupLocationFactory backupLocations,
                                                  List<BackupLocationSource> additionalBackupLocationSources,
                                                  SettingStore settingStore, AtomicReference<String> statusText, boolean listAll) throws IOException {
        return getBackupsInfoResult(accountCredentials, backupLocations, additionalBackupLocationSources, settingStore,
                statusText::set, listAll, CancellationToken.DISABLED, Optional.empty());
    }

    /**
     * Collects entries from three sources in turn (cached layouts, platform backups, additional
     * locations) into one list and sorts it once at the end, so the order of collection does not
     * affect the order returned.
     */
    private BackupsInfoResult getBackupsInfoResult(AccountCredentials accountCredentials, BackupLocationFactory backupLocations,
                                                  List<BackupLocationSource> additionalBackupLocationSources,
                                                  SettingStore settingStore, Consumer<String> statusText, boolean listAll,
                                                  CancellationToken cancellationToken, Optional<String> alternateServer) throws IOException {
        BackupsInfoResult backupsInfoResult = new BackupsInfoResult();

        // The decryption service is closed when this block exits, whether normally or by an
        // exception, so every key check in getBackups, including those for the additional
        // locations, has to run inside it.
        try (DecryptionService decryptionService = securityServiceProvider.create()) {
            List<ExtendedBackupInfo> backups = Lists.newArrayList();
            // Cached layouts are read before the platform is contacted so they are ready for the
            // pending and orphan split below; an IOException here is outside the inner try, so it
            // escapes the method instead of becoming an error code.
            List<LayoutInfo> cachedBackups = getBackups(accountCredentials, backupLocations.getBackupHistoryPath(), decryptionService, "CACHED");

            try {
                // storage platform backups, most recent first
                List<StoragePlatformBackupInfo> storagePlatformBackupInfoList = storagePlatformBackupsFactory.getSortedOnlineBackups(settingStore, accountCredentials, statusText, cancellationToken, alternateServer);

                // local listings not newer than the most recent storage platform backup, indexed by backup date
                Map<Instant, LayoutInfo> orphanMap = Maps.newHashMap();
                // With no platform backups there is nothing to compare against, so every cached
                // layout is listed as a PENDING full backup.
                if (storagePlatformBackupInfoList.isEmpty()) {
                    backups.addAll(cachedBackups.stream().map(cachedBackup -> new ExtendedBackupInfo(TaskDto.toBackupInfo(StoragePlatformBackupType.PENDING, cachedBackup, PayloadType.FULL), Optional.empty())).collect(Collectors.toList()));
                } else {
                    // Index 0 is taken as the newest, which relies on the list being most recent
                    // first as noted above; the split below is only correct under that order.
                    Instant mostRecentBackupOnSP = storagePlatformBackupInfoList.get(0).getBackupDate(strRes);

                    for (LayoutInfo backup : cachedBackups) {
                        // Strictly newer layouts only: with the newest platform backup at 10:00, a
                        // cached layout at 11:00 becomes a PENDING entry, while one at 10:00 or
                        // 09:00 goes into the orphan map and waits for a platform entry of the
                        // same instant.
                        if (backup.getLayout().getBackupDate().compareTo(mostRecentBackupOnSP) > 0) {
                            backups.add(new ExtendedBackupInfo(TaskDto.toBackupInfo(StoragePlatformBackupType.PENDING, backup, PayloadType.FULL), Optional.empty()));
                        } else {
                            orphanMap.put(backup.getLayout().getBackupDate(), backup);
                        }
                    }
                }

                // process storage platform backups and discard matching local listings; the rest are logged as orphans
                for (StoragePlatformBackupInfo storagePlatformBackupInfo : storagePlatformBackupInfoList) {
                    BackupInfo backupInfo = new BackupInfo();
                    Instant backupDate = storagePlatformBackupInfo.getBackupDate(strRes);
                    backupInfo.setDate(backupDate);

                    // The path is computed from the account id and the platform backup's date
                    // rather than taken from a cached layout, so it is set whether or not a
                    // matching cached layout was found.
                    Path backupPath = backupLocations.getIndexDirectoryPath(accountCredentials.getAccountId(), BackupDate.fromInstant(backupDate));
                    backupInfo.setPath(backupPath.toFile().getAbsolutePath());

                    // Platform entries are marked as full payloads regardless of their type.
                    backupInfo.setPayloadType(com.jalvelio.dto.tasks.PayloadType.FULL);
                    // HSM is checked before roll-up, so an online entry that is both is typed HSM;
                    // offline entries become OFFLINE only when they are roll-ups, and PENDING
                    // otherwise.
                    if (storagePlatformBackupInfo.isOnline()) {
                        if (storagePlatformBackupInfo.isHsm()) {
                            backupInfo.setType(BackupType.HSM);
                        } else if (storagePlatformBackupInfo.isRollUp()) {
                            backupInfo.setType(BackupType.ROLLUP);
                        } else {
                            backupInfo.setType(BackupType.ONLINE);
                        }
                    } else {
                        if (storagePlatformBackupInfo.isRollUp()) {
                            backupInfo.setType(BackupType.OFFLINE);
                        } else {
                            backupInfo.setType(BackupType.PENDING);
                        }
                    }

                    // A cached layout with exactly this date is covered by the platform entry, so
                    // it leaves the orphan map and only the platform entry is listed; a layout at
                    // 09:00 with no platform entry at 09:00 stays in the map.
                    if (orphanMap.containsKey(backupDate)) {
                        orphanMap.remove(backupDate);
                    }
                    backups.add(new ExtendedBackupInfo(backupInfo, Optional.empty()));
                }

                // Orphans are only logged, never added to the result.
                for (Map.Entry<Instant, LayoutInfo> orphan : orphanMap.entrySet()) {
                    LOGGER.info("Orphan backup found: ({}) at ({})", orphan.getKey().toString(), getBackupPath(orphan.getValue()));
                }
            } catch (AccountDisabledException accountDisabledException) {
                // Each platform failure is recorded as an error code and not rethrown. If the
                // listing call itself throws, the cached PENDING entries are never added, but the
                // additional locations below are still listed and returned.
                LOGGER.error("Account disabled on the Storage Platform", accountDisabledException);

                backupsInfoResult.setError(BackupsInfoResult.Error.ERROR_LIST_BACKUPS_ACCOUNT_DISABLED);
            } catch (AccountNotFoundException | UnauthorizedException accountNotFoundException) {
                // An unauthorized response is reported with the same account-not-found code.
                LOGGER.error("Account not found on the Storage Platform", accountNotFoundException);

                backupsInfoResult.setError(BackupsInfoResult.Error.ERROR_LIST_BACKUPS_ACCOUNT_NOT_FOUND);
            } catch (IOException | StoragePlatformException connectionException) {
                LOGGER.error("Could not connect to the Storage Platform", connectionException);

                backupsInfoResult.setError(BackupsInfoResult.Error.ERROR_LIST_BACKUPS_ACCOUNT_ERROR);
            } catch (InterruptedException interruptedException) {
                // Restores the interrupt flag so code further up the stack can still see the
                // interruption after it has been turned into an error code.
                Thread.currentThread().interrupt();

                backupsInfoResult.setError(BackupsInfoResult.Error.ERROR_LIST_BACKUPS_ACCOUNT_ERROR);
            }

            // Newest first: layouts dated the 1st, 3rd and 2nd are passed on as 3rd, 2nd, 1st.
            Ordering<LayoutInfo> layoutInfoOrdering = new Ordering<LayoutInfo>() {
                @Override
                public int compare(LayoutInfo left, LayoutInfo right) {
                    return left.getLayout().getBackupDate().compareTo(right.getLayout().getBackupDate());
                }
            }.reverse();

            // Each source is listed and key-checked, and its layouts are sorted newest first
            // before being handed to addBackups. The source's type serves both as the log label
            // and as the type of every entry from that source.
            for (BackupLocationSource backupLocationSource : additionalBackupLocationSources) {
                List<LayoutInfo> snapshots = getBackups(accountCredentials, backupLocationSource.getPath(), decryptionService, backupLocationSource.getType().toString());

                addBackups(backups, layoutInfoOrdering.sortedCopy(snapshots), backupLocationSource.getType(), accountCredentials.getAccountId(), listAll);
            }

            Ordering<BackupInfo> backupInfoOrdering = new Ordering<BackupInfo>() {
                @Override
                public int compare(BackupInfo left, BackupInfo right) {
                    return left.getDate().compareTo(right.getDate());
                }
            }.reverse();

            // The final sort is by the date on each entry, newest first, so pending, platform and
            // additional-location entries end up interleaved by date. sortedCopy returns a new
            // list and leaves backups as it was.
            backupsInfoResult.setBackupInfoList(backupInfoOrdering.sortedCopy(backups));

            return backupsInfoResult;
        }
    }

    /**
     * Appends one entry to backupList for each layout, in the order given. When local-copy
     * metadata can be read, the entry uses the recorded backup mode and carries that metadata,
     * unless shouldSkipLocalCopy drops it. Otherwise the mode is estimated from the layout's
     * payloads, no metadata is attached, and the layout is never skipped.
     */
    @VisibleForTesting
    void addBackups(List<ExtendedBackupInfo> backupList, List<LayoutInfo> backups, StoragePlatformBackupType backupType, UUID accountId, boolean listAll) throws IOException {
        // Fetched once per call and reduced to instants so they can be matched directly against
        // layout dates.
        List<Instant> invalidDates = localCopyPatchChainValidator.getValidDates(accountId)
                .stream()
                .map(BackupDate::getDate)
                .collect(Collectors.toList());

        for (LayoutInfo backup : backups) {
            Optional<LocalCopyMetadata> localCopyMetadata = this.localCopyMetadataService.readBackupMetadata(backup);

            if (localCopyMetadata.isPresent()) {
                BackupMode backupMode = localCopyMetadata.get().getBackupMode();

                if (shouldSkipLocalCopy(backupType, localCopyMetadata.get(), invalidDates, backup, backupList, listAll)) {
                    continue;
                }

                backupList.add(new ExtendedBackupInfo(TaskDto.toBackupInfo(backupType, backup, backupMode), localCopyMetadata));
            } else {
                backupList.add(new ExtendedBackupInfo(TaskDto.toBackupInfo(backupType, backup, payloads.getEstimatedBackupMode(backup, strRes)), Optional.empty()));
            }
        }
    }

    /**
     * Only LOCAL layouts can be skipped. A LOCAL layout whose date is not in validDates is always
     * skipped; one whose date is present is skipped only when its metadata is stale and listAll is
     * false. So a stale LOCAL copy on a listed date appears when listAll is true and is hidden
     * otherwise.
     */
    private boolean shouldSkipLocalCopy(StoragePlatformBackupType backupType, LocalCopyMetadata localCopyMetadata, List<Instant> validDates, LayoutInfo backup, List<ExtendedBackupInfo> backupList, boolean listAll) {
        Instant backupDate = backup.getLayout().getBackupDate();

        if (backupType == StoragePlatformBackupType.LOCAL) {
            if (validDates.contains(backupDate)) {
                return !listAll && localCopyMetadata.isStale();
            }

            return true;
        }

        return false;
    }

    /**
     * Gives the absolute path of the directory holding the layout file, for the orphan log line.
     */
    private String getBackupPath(LayoutInfo match) {
        return match.getLayoutPath().getParent().toFile().getAbsolutePath();
    }

    /**
     * Logs and returns an empty list when dataPath is not a directory. Otherwise it keeps only the
     * layouts whose key check passes, so layouts that fail the check are left out without an
     * error. The identifier only labels the log line.
     */
    private List<LayoutInfo> getBackups(AccountCredentials accountCredentials, Path dataPath, DecryptionService decryptionService, String identifier) throws IOException {
        List<LayoutInfo> layoutInfoList = Lists.newArrayList();

        if (!Files.isDirectory(dataPath)) {
            LOGGER.info("{} backup directory ({}) does not exist", identifier, dataPath.toFile().getAbsolutePath());
        } else {
            // The key is built once per directory, not once per layout.
            SecureKey userKey = SecureKey.fromString(accountCredentials.getEncryptionKey());

            for (LayoutInfo layoutInfo : layoutService.listLayouts(dataPath, strRes)) {
                if (layoutInfo.checkKey(decryptionService, userKey)) {
                    layoutInfoList.add(layoutInfo);
                }
            }
        }

        return layoutInfoList;
    }
}
