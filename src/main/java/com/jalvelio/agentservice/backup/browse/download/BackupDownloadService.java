/*
 * Downloads what is needed to browse an online backup into a local index directory, without
 * running a full restore. The layout bytes come from the download context and are parsed and
 * decrypted. The backup key is then found, and every mount's index file is downloaded into the
 * directory under a single progress total. If the layout has a META mount, a restore calculation
 * is run over that mount's path only. Last, the layout info is stored and the BackupInfo is
 * returned. One SecurityService is opened per call and is shared by every decryption step until
 * the call ends.
 */
package com.jalvelio.agentservice.backup.browse.download;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.progress.ProcessedSpeedMessage;
import com.jalvelio.agentservice.restore2.RestoreContextFactory;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupDescriptor;
import com.jalvelio.backup.BackupDownloadContext;
import com.jalvelio.backup.BackupFinder;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupInfoFactory;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.BackupMountPayloadInputProvider;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.ClientRestoreType;
import com.jalvelio.cloud.ProgressCallback;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.layout.Layout;
import com.jalvelio.layout.LayoutReader;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.layout.MountType;
import com.jalvelio.restore.FilesRestoreScanConfigurationScenarioFactory;
import com.jalvelio.restore.MetaDownloadRestoreLocationPolicy;
import com.jalvelio.restore.RestoreCalculator;
import com.jalvelio.restore.RestoreContext;
import com.jalvelio.restore.RestoreNetworkConnectionService;
import com.jalvelio.restore.RestoreScanConfigurationFactory;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.security.KeyNotFoundException;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.util.stream.Progress;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class which can retrieve the information
 * needed to browse a backup without having
 * to perform an actual restore
 */
public class BackupDownloadService {

    private static final Logger LOGGER = LoggerFactory.getLogger(BackupDownloadService.class);

    /**
     * Used only as an argument to the RestoreCalculator.
     */
    private final StringResource strRes;

    /**
     * Opens the per-call SecurityService and is also handed to the RestoreCalculator.
     */
    private final SecurityServiceProvider securityServiceProvider;
    private final MessageBundle messageBundle;
    private final FileService fileService;
    private final ObjectMapper objectMapper;
    /**
     * Supplies the tree path factory and is passed to the RestoreCalculator, so each service
     * instance is tied to one storage system.
     */
    private final StorageSystem storageSystem;
    private final RestoreContextFactory restoreContextFactory;
    private final BackupInfoFactory backupInfoFactory;
    private final FilesRestoreScanConfigurationScenarioFactory filesRestoreScanConfigurationFactory;
    private final StorageSystemService storageSystemService;
    private final BackupFinder backupFinder;
    private final RestoreNetworkConnectionService restoreNetworkConnectionService;

    /**
     * Package-private, so instances come from BackupDownloadServiceFactory; it only stores the
     * references it receives.
     */
    BackupDownloadService(@Nonnull StringResource strRes, SecurityServiceProvider securityServiceProvider, MessageBundle messageBundle, FileService fileService, ObjectMapper objectMapper, StorageSystem storageSystem, RestoreContextFactory restoreContextFactory, BackupInfoFactory backupInfoFactory, FilesRestoreScanConfigurationScenarioFactory filesRestoreScanConfigurationFactory, StorageSystemService storageSystemService, BackupFinder backupFinder, RestoreNetworkConnectionService restoreNetworkConnectionService) {
        this.strRes = strRes;
        this.securityServiceProvider = securityServiceProvider;
        this.messageBundle = messageBundle;
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.storageSystem = storageSystem;
        this.restoreContextFactory = restoreContextFactory;
        this.backupInfoFactory = backupInfoFactory;
        this.filesRestoreScanConfigurationFactory = filesRestoreScanConfigurationFactory;
        this.storageSystemService = storageSystemService;
        this.backupFinder = backupFinder;
        this.restoreNetworkConnectionService = restoreNetworkConnectionService;
    }

    /**
     * downloads the needed information to perform a restore and saves it on disk
     *
     * @param credentials       the credentials needed to connect to the storage platform
     * @param locationFactory   a factory which can be asked to provide paths for retrieving information needed
     *                          for executing a restore
     * @param backupDownloadContext a backup download context
     * @param progress          a parameter reporting download progress
     * @param settingStore a provider of persisted settings
     * @return a backup info containing all the information to perform a restore of this backup
     * @throws IOException                could be thrown by any servers or storage platforms involved
     *                                    in the download
     * @throws StoragePlatformException   could be thrown by any servers or storage platforms involved
     *                                    in the download
     */
    public BackupInfo downloadPreviousBackup(AccountCredentials credentials, BackupLocationFactory locationFactory, BackupDownloadContext backupDownloadContext, Progress progress, SettingStore settingStore) throws IOException, StoragePlatformException, KeyNotFoundException {
        // The backup date picks both the index directory and the layout file name, so all files of
        // one backup share a folder.
        BackupDate backupDate = backupDownloadContext.getBackupDate();
        Path layoutDir = locationFactory.getIndexDirectoryPath(credentials.getAccountId(), backupDate);
        // Given a date string D, the layout file is "D.layout" inside the index directory.
        Path layoutFile = layoutDir.resolve(backupDate.asString() + ".layout");
        // Try-with-resources closes the security service on every exit, including failed downloads
        // and wrapped calculation errors.
        try (SecurityService securityService = securityServiceProvider.create()) {
            LOGGER.info("Requesting backup info");
            // The layout comes from the download context as raw bytes, not from disk, and is
            // parsed with the shared ObjectMapper.
            byte[] layoutData = backupDownloadContext.getLayout();
            Layout layout = new LayoutReader(objectMapper, layoutData).read();
            LayoutInfo layoutInfo = new LayoutInfo(fileService, objectMapper, layoutFile, layout);
            // The user key is parsed from the credentials' encryption key string.
            SecureKey userKey = SecureKey.fromString(credentials.getEncryptionKey());
            // The storage platform's transport key is fetched only when the user key does not open the layout.
            Optional<SecureKey> userBackupKey = layoutInfo.getBackupKey(securityService, userKey);
            // If neither the user key nor the transport key opens the layout, the helper throws
            // IllegalStateException.
            SecureKey backupKey = userBackupKey.isPresent() ? userBackupKey.get()
                    : getKeyFromStoragePlatform(layoutInfo, backupDownloadContext, securityService, userKey);
            LOGGER.info("Creating backup directory");
            // This must run before the index files are opened below, because CREATE does not make
            // missing parent folders; an existing directory is accepted.
            Files.createDirectories(layoutDir);
            // Mount entries can only be read with the backup key chosen above.
            ImmutableList<MountEntry> mounts = layoutInfo.getMounts(securityService, backupKey);

            // All index sizes are summed before any download starts, so progress has a fixed
            // total. For example, indexes of 40 MB and 10 MB reset progress to 50 MB, and each
            // download then advances it from where the earlier downloads ended.
            long totalSize = 0L;
            // Makes one size request per mount; with no mounts the total stays 0 and progress is
            // reset to 0.
            for (MountEntry mountEntry : mounts) {
                LOGGER.info("Requesting index size for mount {}", mountEntry.getPath().getFullPath(Joiner.on(File.separatorChar)));
                long size = backupDownloadContext.getIndexSize(mountEntry.getIndexId());
                LOGGER.info("Index size for mount {} is {}", mountEntry.getPath().getFullPath(Joiner.on(File.separatorChar)), BytesToSize.format(size));
                totalSize += size;
            }
            LOGGER.info("Total size of backup indexes is {}", BytesToSize.format(totalSize));
            progress.reset(totalSize);
            // The message source reads from the progress object that was just reset, so it reports
            // against the new total.
            progress.setMessageSource(new ProcessedSpeedMessage(messageBundle, progress, "", "PROGRESS_Received_at", "PROGRESS_Received_at_left"));

            // Records the META mount for the later calculation; if several mounts are META, the
            // last one wins.
            Optional<MountEntry> metaMountEntry = Optional.empty();
            // Running count of bytes actually written by completed downloads, used as the progress
            // base for the next mount.
            long downloadedOfEarlierMounts = 0L;
            for (MountEntry mountEntry : mounts) {
                LOGGER.info("Retrieving index for mount {}", mountEntry.getPath().getFullPath(Joiner.on(File.separatorChar)));
                // Each index is saved as "<indexId>.index" next to the layout file.
                Path indexFile = layoutDir.resolve(mountEntry.getIndexId() + ".index");
                // TRUNCATE_EXISTING makes a repeat download replace an older file rather than
                // leave stale bytes past the new end.
                try (SeekableByteChannel indexChannel = Files.newByteChannel(indexFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                    UUID indexId = mountEntry.getIndexId();
                    // The lambda cannot capture the changing counter, so it is copied here; for
                    // example, after a 40 MB first index, a callback reporting 5 MB sets progress
                    // to 45 MB.
                    long earlier = downloadedOfEarlierMounts;
                    backupDownloadContext.downloadIndex(indexId, ProgressCallback.progressOnly(downloaded -> progress.update(earlier + downloaded)), indexChannel);
                    // Since the file was truncated on open, the channel size equals the bytes this
                    // download wrote.
                    downloadedOfEarlierMounts += indexChannel.size();
                }

                // The check runs after the download, so the META mount's index is fetched like any
                // other.
                if (mountEntry.getType() == MountType.META) {
                    metaMountEntry = Optional.of(mountEntry);
                }
            }

            // Marks the backup as ONLINE and points it at the local index directory by absolute
            // path, using the date stored in the layout itself.
            BackupDescriptor backupDescriptor = new BackupDescriptor(StoragePlatformBackupType.ONLINE, layoutDir.toFile().getAbsolutePath(), layout.getBackupDate());
            TreePathFactory treePathFactory = storageSystem.getTreePathFactory();
            // Built from the decrypted key and mounts, so it must follow key selection and mount
            // reading.
            BackupInfo backupInfo = backupInfoFactory.createBackupInfo(backupKey, layoutInfo, backupDescriptor, mounts, credentials, settingStore, backupFinder);

            // Without a META mount, no calculation runs and the method goes straight to storing
            // the layout info.
            if (metaMountEntry.isPresent()) {
                // Integer division truncates to whole seconds; for example, 12,345 ms gives 12.
                long restoreDateInSeconds = System.currentTimeMillis() / 1000L;
                TreePath metaPath = metaMountEntry.get().getPath();
                BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
                // The selection includes only the META mount's path under the PrimaryFeature
                // authority, so the calculation covers that mount alone.
                editor.getLayerEditor(Authority.PrimaryFeature).includeNode(metaPath);

                RestoreScanConfigurationFactory filesConfigurationFactory = filesRestoreScanConfigurationFactory.createConfigurationFactory(treePathFactory, editor, backupInfo);
                RestoreContext restoreContext = restoreContextFactory.getContext(credentials, backupInfo, restoreDateInSeconds);

                // The payload provider is closed once the calculation ends or throws.
                try (BackupMountPayloadInputProvider mountPayloadInputProvider = restoreContext.getProvider()) {
                    // The policy receives the local index directory, parsed as a tree path.
                    MetaDownloadRestoreLocationPolicy policy = new MetaDownloadRestoreLocationPolicy(storageSystemService, treePathFactory.parse(layoutDir.toString()));
                    // Built with a single-thread scan executor, cancellation disabled, and a
                    // volume mapping that returns an empty list for any selection model.
                    RestoreCalculator calculator = new RestoreCalculator(
                            securityServiceProvider,
                            backupInfo,
                            storageSystem,
                            filesConfigurationFactory.create(),
                            selectionModel -> volumes -> Collections.emptyList(),
                            policy,
                            false,
                            true,
                            false,
                            false,
                            false,
                            mountPayloadInputProvider,
                            CancellationToken.DISABLED,
                            strRes,
                            new ScanExecutorServiceFactory(1),
                            new ScanCompletionServiceFactory(),
                            ClientRestoreType.CLIENT,
                            Optional.empty(),
                            restoreNetworkConnectionService
                    );
                    // Runs synchronously with an empty issue handler, so the download finishes
                    // only after the calculation returns.
                    calculator.calculate(IssueHandler.empty());
                } catch (InterruptedException e) {
                    // Interruption is rethrown as an InterruptedIOException with the original
                    // cause, which fits the method's IOException signature while staying
                    // distinguishable from other I/O failures.
                    InterruptedIOException interruptedIOException = new InterruptedIOException();
                    interruptedIOException.initCause(e);
                    throw interruptedIOException;
                } catch (CalculationExecutionException e) {
                    // Calculation failures are surfaced as IOException, keeping both the message
                    // and the cause.
                    throw new IOException(e.getMessage(), e);
                }
            }

            LOGGER.info("Saving backup info");
            // Reached only after every download and any META calculation succeed; an earlier
            // exception skips storing.
            layoutInfo.store();
            return backupInfo;
        }
    }

    /**
     * Fetches the transport key from the download context and tries it on the layout; an empty
     * result becomes IllegalStateException rather than an empty Optional.
     */
    private SecureKey getKeyFromStoragePlatform(LayoutInfo layoutInfo, BackupDownloadContext backupDownloadContext, SecurityService securityService, SecureKey userKey) throws IOException, StoragePlatformException, KeyNotFoundException {
        SecureKey transportKey = backupDownloadContext.getTransportKey();
        return layoutInfo.getBackupKey(securityService, transportKey)
                .orElseThrow(() -> new IllegalStateException("incorrect encryption key"));
    }
}
