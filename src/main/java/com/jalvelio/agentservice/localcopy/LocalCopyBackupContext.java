/*
 * Decides whether a local copy backup is full or incremental, prepares its folder and metadata,
 * and builds the snapshot output factory that writes into the local copy location.
 * getBaseBackupInfo must run before getMountPointBackupOutputFactory, because the second reads the
 * base info that the first stores in a field. An earlier local copy serves as the base only when
 * one is found for the last backup date and was written with the current global threshold;
 * otherwise the backup is full. I/O errors are handed to the shared FailureToken instead of being
 * thrown, and once that token has failed no output factory is produced.
 */
package com.jalvelio.agentservice.localcopy;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.BackupMetadataService;
import com.jalvelio.backup.BaseBackupInfo;
import com.jalvelio.backup.MountPointBackupOutputFactory;
import com.jalvelio.backup.localcopy.LocalCopyBackupFactory;
import com.jalvelio.backup.localcopy.LocalCopyBaseBackupInfo;
import com.jalvelio.backup.payload.MountPointPayloadEntryWriter;
import com.jalvelio.backup.snapshot.GlobalContainerConfiguration;
import com.jalvelio.backup.snapshot.GlobalThreshold;
import com.jalvelio.backup.snapshot.LocalNetworkConfigurationService;
import com.jalvelio.backup.snapshot.SnapshotMountPointBackupOutputFactory;
import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.AbortionTokenService;
import com.jalvelio.common.FailureToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.channel.Channel;
import com.jalvelio.common.file.FileService;
import com.jalvelio.disk.LocalBackupOutput;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dto.localcopy.LocalCopyBaseModel;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Context class for local copy backups.
 *
 */
public class LocalCopyBackupContext implements LocalCopyBackupFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyBackupContext.class);

    private final StringResource strRes;
    private final SecurityServiceProvider securityServiceProvider;
    private final FileService fileService;
    private final LocalCopyBackupService localCopyBackupService;
    private final BackupMetadataService backupMetadataService;
    private final FailureToken failureToken;
    /**
     * Holds the result of the first getBaseBackupInfo call and stays null until then;
     * getMountPointBackupOutputFactory refuses to run while it is null.
     */
    private BaseBackupInfo baseBackupInfo;

    /**
     * Creates a new instance.
     *
     * @param strRes the StringResource instance
     * @param securityServiceProvider the SecurityServiceProvider instance
     * @param fileService the FileService instance
     * @param localCopyBackupService the LocalCopyBackupService instance
     * @param backupMetadataService the BackupMetadataService instance
     * @param failureToken the FailureToken instance
     */
    LocalCopyBackupContext(final StringResource strRes,
                                  final SecurityServiceProvider securityServiceProvider,
                                  final FileService fileService,
                                  final LocalCopyBackupService localCopyBackupService,
                                  final BackupMetadataService backupMetadataService,
                                  final FailureToken failureToken

    ) {
        this.strRes = strRes;
        this.securityServiceProvider = securityServiceProvider;
        this.fileService = fileService;
        this.localCopyBackupService = localCopyBackupService;
        this.backupMetadataService = backupMetadataService;
        this.failureToken = failureToken;
    }

    /**
     * Computes the base info only once: later calls return the cached object even if they pass a
     * different account, date or last backup.
     */
    @Override
    public BaseBackupInfo getBaseBackupInfo(final UUID accountId,
                                                   final BackupDate backupDate,
                                                   final Optional<BackupDate> lastBackupOptional) {
        if (baseBackupInfo == null) {
            baseBackupInfo = getBaseBackupInfoImpl(accountId, backupDate, lastBackupOptional);
        }

        return baseBackupInfo;
    }

    /**
     * Reads the threshold once and uses it both for the metadata and, through
     * checkGlobalThresholdMatch, for choosing the base. A missing last backup, a missing stored
     * base or a changed threshold each lead to the full branch.
     */
    private BaseBackupInfo getBaseBackupInfoImpl(final UUID accountId,
                                                        final BackupDate backupDate,
                                                        final Optional<BackupDate> lastBackupOptional) {
        final long globalThreshold = localCopyBackupService.getGlobalThreshold().toBytes();
        // An empty last backup gives an empty result without calling findLocalBase, and the date
        // is looked up by its formatted string; the filter turns a base with a different threshold
        // into the full case.
        final Optional<LocalCopyBaseModel> baseCopyOptional = lastBackupOptional
            .flatMap((lastBackup) -> localCopyBackupService.findLocalBase(accountId, lastBackup.asString()))
            .filter(this::checkGlobalThresholdMatch);
        final Path backupPath = getBackupPath(accountId, backupDate);

        // Full case: the directory and full metadata are written, and an I/O error only marks the
        // failure token, so the method still returns ALL_ITEMS_MISSING and the later output
        // factory call returns empty.
        if (!baseCopyOptional.isPresent()) {
            try {
                fileService.createDirectories(backupPath);
                backupMetadataService.writeFull(backupPath, globalThreshold);
            } catch (final IOException ex) {
                failureToken.fail(ex);
            }

            LOGGER.info(strRes.getString("localcopy.backup.full"));
            return BaseBackupInfo.ALL_ITEMS_MISSING;
        }

        // This get cannot throw, since a present base copy can only come from a present last
        // backup through the flatMap above.
        final BackupDate baseBackupDate = lastBackupOptional.get();
        final LocalCopyBaseModel baseCopy = baseCopyOptional.get();

        try {
            fileService.createDirectories(backupPath);
            backupMetadataService.writeIncremental(backupPath, baseBackupDate, globalThreshold);
        } catch (final IOException ex) {
            failureToken.fail(ex);
        }

        LOGGER.info(strRes.getString("localcopy.backup.partial"));
        // The incremental base reads from the folder recorded for the earlier copy, not from the
        // new backup path.
        return new LocalCopyBaseBackupInfo(
            strRes,
            fileService,
            Paths.get(baseCopy.getPath()));
    }

    /**
     * Compares the current threshold in bytes with the one stored for the base, e.g. 1048576 now
     * against 524288 stored gives false, logs a warning and forces a full backup.
     */
    private boolean checkGlobalThresholdMatch(LocalCopyBaseModel baseModel) {
        final boolean globalThresholdMatch = localCopyBackupService.getGlobalThreshold().toBytes() == baseModel.getGlobalThreshold();

        if (!globalThresholdMatch) {
            LOGGER.warn(strRes.getString("localcopy.global.threshold.changed"));
        }

        return globalThresholdMatch;
    }

    /**
     * {@inheritDoc}
     *
     * @param backupSetId The backup set id.
     */
    @Override
    public Optional<MountPointBackupOutputFactory> getMountPointBackupOutputFactory(final UUID accountId,
                                                                                    final SecureKey backupKey,
                                                                                    final boolean caseSensitive,
                                                                                    final long backupDateInSeconds,
                                                                                    final UUID backupSetId,
                                                                                    final ImmutableList<BackupSetInfo> backupSetInfoList,
                                                                                    final StorageSystem storageSystem) {
        // Returns empty when any earlier step, such as creating the backup folder, has already
        // failed the token.
        if (failureToken.isFailed()) {
            return Optional.empty();
        }

        // Throws IllegalStateException when getBaseBackupInfo has not been called first.
        Preconditions.checkState(baseBackupInfo != null);

        final GlobalThreshold globalThreshold = localCopyBackupService.getGlobalThreshold();
        // Items at or above the threshold go to the account's global containers, beside the backup
        // folders that getBackupPath names: <localCopyPath>/<accountId>/.global.
        final GlobalContainerConfiguration globalContainerConfiguration = new GlobalContainerConfiguration(
            fileService, localCopyBackupService.getLocalCopyPath(), globalThreshold.toBytes());
        final BackupLocationFactory backupLocationFactory = localCopyBackupService.getBackupLocationFactory();
        // The same date value locates both the payload channel and the index directory, so both
        // land under one backup date.
        final BackupDate backupDate = new BackupDate(backupDateInSeconds);
        // Only the first payload directory is used; an empty list throws instead of returning an
        // empty Optional.
        final Channel channel = backupLocationFactory.getPayloadDirectoryPaths(accountId, backupDate).stream().findFirst().orElseThrow(
            () -> new IllegalStateException("Local copy backup location factory cannot be created with out a channel"));
        // The local output shares the failure token, so its write errors also stop the local copy.
        final LocalBackupOutput localBackupOutput = new LocalBackupOutput(
            backupLocationFactory.getIndexDirectoryPath(accountId, backupDate),
            channel,
            failureToken,
            backupDate.asString(),
            storageSystem
        );
        // The payload writers abort the copy, not the backup, when they fail: that fails the local copy.
        final AbortionToken abortionToken = new AbortionTokenService() {
            @Override
            public void abort() {
                // Keeps the base abort behaviour before also marking the local copy as failed.
                super.abort();
                failureToken.fail(new IOException("local copy payload writer failed"));
            }
        };
        // The LOCAL entry writer type and the global container configuration make the snapshot
        // factory write local copy payloads instead of regular ones.
        return Optional.of(
            new SnapshotMountPointBackupOutputFactory(
                securityServiceProvider,
                localBackupOutput,
                accountId,
                backupKey,
                caseSensitive,
                backupDateInSeconds,
                backupSetId,
                backupSetInfoList,
                baseBackupInfo,
                abortionToken,
                MountPointPayloadEntryWriter.Type.LOCAL,
                Optional.of(globalContainerConfiguration)
        ));
    }

    /**
     * Builds <localCopyPath>/<accountId>/<formatted backup date>, so two backups with the same
     * date string share one folder.
     */
    private Path getBackupPath(UUID accountId, BackupDate backupDate) {
        return localCopyBackupService.getLocalCopyPath()
            .resolve(accountId.toString())
            .resolve(backupDate.asString());
    }

    /**
     * Always present here, since this context exists only when a local copy service was supplied.
     */
    @Override
    public Optional<Path> getLocalCopyPath() {
        return Optional.of(localCopyBackupService.getLocalCopyPath());
    }

    @Override
    public Optional<LocalNetworkConfigurationService> getLocalNetworkConfiguration() {
        // The task's NetworkConnectionManager connects the local copy location (connectLocalCopy).
        return Optional.empty();
    }
}
