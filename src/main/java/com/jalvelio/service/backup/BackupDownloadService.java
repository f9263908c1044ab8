/*
 * Downloads one backup's layout and per-mount index files from a storage platform into a local
 * index directory, and produces a BackupInfo for it. getLatestLayoutFile reuses a local layout
 * file unless the platform returns newer bytes. downloadPreviousBackup calls it, then unlocks the
 * backup key with the user's key and falls back to the platform's transport key. It sums all index
 * sizes to set up progress, then streams each index to disk. When a META mount exists, it runs a
 * restore calculation that selects only that mount's path, and it stores the layout info last.
 */
package com.jalvelio.service.backup;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupDescriptor;
import com.jalvelio.backup.BackupDownloadContext;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupInfoFactory;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.BackupMountPayloadInputProvider;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.ProgressCallback;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.layout.Layout;
import com.jalvelio.layout.LayoutReader;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.layout.MountType;
import com.jalvelio.layout.OsDetailSupplier;
import com.jalvelio.restore.FilesRestoreScanConfigurationScenarioFactory;
import com.jalvelio.restore.MetaDownloadRestoreLocationPolicy;
import com.jalvelio.restore.PostRestoreHook;
import com.jalvelio.restore.RestoreAtRebootItemTracker;
import com.jalvelio.restore.RestoreContext;
import com.jalvelio.restore.RestoreScanConfigurationFactory;
import com.jalvelio.restore.calculator.RestoreCalculatorExecutor;
import com.jalvelio.restore.calculator.RestoreCalculatorFactory;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactory;
import com.jalvelio.security.KeyNotFoundException;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.service.restore.RestoreContextFactory;
import com.jalvelio.shared.progress.Progress;
import com.jalvelio.shared.progress.SpeedMessage;
import com.jalvelio.stage.manager.factories.BooleanIndexEntryVisitorSupplierFactory;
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
import java.nio.file.attribute.FileTime;
import java.util.Collections;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collaborators are all supplied through the constructor. The one exception is the StatusText,
 * which each restore calculation run by this instance shares.
 */
public class BackupDownloadService {

    private static final Logger LOGGER = LoggerFactory.getLogger(BackupDownloadService.class);

    private final StringResource strRes;
    private final SecurityServiceProvider securityServiceProvider;
    private final FileService fileService;
    private final ObjectMapper objectMapper;
    private final StorageSystem storageSystem;
    private final RestoreContextFactory restoreContextFactory;
    private final BackupInfoFactory backupInfoFactory;
    private final FilesRestoreScanConfigurationScenarioFactory filesRestoreScanConfigurationFactory;
    private final SpeedMessage.Factory speedMessageFactory;
    private final CalculatorFunctionsFactory calculatorFunctionsFactory;
    private final StatusText statusText;
    private final OsDetailSupplier osDetailSupplier;
    private final StorageSystemService storageSystemService;

    /**
     * Package-private, so only code in this package can construct the service directly.
     */
    BackupDownloadService(
            @Nonnull StringResource strRes,
            SecurityServiceProvider securityServiceProvider,
            FileService fileService,
            ObjectMapper objectMapper,
            StorageSystem storageSystem,
            RestoreContextFactory restoreContextFactory,
            BackupInfoFactory backupInfoFactory,
            FilesRestoreScanConfigurationScenarioFactory filesRestoreScanConfigurationFactory,
            SpeedMessage.Factory speedMessageFactory,
            CalculatorFunctionsFactory calculatorFunctionsFactory,
            OsDetailSupplier osDetailSupplier,
            StorageSystemService storageSystemService) {
        this.strRes = strRes;
        this.securityServiceProvider = securityServiceProvider;
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.storageSystem = storageSystem;
        this.restoreContextFactory = restoreContextFactory;
        this.backupInfoFactory = backupInfoFactory;
        this.filesRestoreScanConfigurationFactory = filesRestoreScanConfigurationFactory;
        this.speedMessageFactory = speedMessageFactory;
        this.calculatorFunctionsFactory = calculatorFunctionsFactory;
        this.osDetailSupplier = osDetailSupplier;
        this.storageSystemService = storageSystemService;

        // Created here rather than injected, so every meta-mount restore run by this instance
        // reports through the same StatusText.
        statusText = new StatusText();
    }

    /**
     * The layout file sits in the account's index directory for the context's backup date and is
     * named after the date string plus ".layout". If the file exists, its modification time goes
     * to the platform as a freshness marker. If it does not exist, the full layout is downloaded.
     */
    public LayoutInfo getLatestLayoutFile(
            AccountCredentials accountCredentials,
            BackupDownloadContext backupDownloadContext,
            BackupLocationFactory backupLocationFactory) throws IOException, StoragePlatformException {
        BackupDate backupDate = backupDownloadContext.getBackupDate();
        Path backupDirPath = backupLocationFactory.getIndexDirectoryPath(accountCredentials.getAccountId(), backupDate);
        Path layoutFilePath = backupDirPath.resolve(backupDate.asString() + ".layout");
        LOGGER.info("Requesting backup info");
        // A local file that is missing yields an empty Optional, which sends control to the
        // full-download branch instead of a freshness check.
        Optional<FileTime> downloadedFileTime = fileService.exists(layoutFilePath) ?
                Optional.of(fileService.getLastModifiedTime(layoutFilePath)) : Optional.empty();
        if (downloadedFileTime.isPresent()) {
            Optional<byte[]> downloaded = backupDownloadContext.downloadLayout(downloadedFileTime.get());
            // An empty result means the platform had nothing newer than the local file's time, so
            // the copy on disk is parsed and returned unchanged.
            if (!downloaded.isPresent()) {
                LOGGER.debug("Using existing layout file");
                return new LayoutService(strRes, fileService, objectMapper).loadLayoutInfo(layoutFilePath);
            } else {
                LOGGER.debug("Updating backup layout file");
                LayoutInfo layoutInfo = createLayoutInfo(backupDirPath, layoutFilePath, downloaded.get());
                // Only this branch stores the layout before returning. The no-local-file branch
                // returns unstored, and downloadPreviousBackup stores the layout info only at its
                // very end.
                layoutInfo.store();
                return layoutInfo;
            }
        } else {
            return downloadMostRecentLayoutFile(backupDownloadContext, backupDirPath, layoutFilePath);
        }
    }

    /**
     * Used only when no layout file exists locally. It fetches the whole layout, with no
     * timestamp, and parses it without storing it.
     */
    private LayoutInfo downloadMostRecentLayoutFile(
            BackupDownloadContext backupDownloadContext,
            Path backupDirPath,
            Path layoutFilePath) throws IOException, StoragePlatformException {
        LOGGER.info("Creating backup directory");
        // The index directory must exist before index files are written into it and before the
        // layout info is stored there. createDirectories succeeds if the directory already exists.
        Files.createDirectories(backupDirPath);
        byte[] layoutFileData = backupDownloadContext.getLayout();
        return createLayoutInfo(backupDirPath, layoutFilePath, layoutFileData);
    }

    /**
     * Parses the raw layout bytes with the OS details supplier. It binds the result to the
     * directory and file paths so the returned LayoutInfo knows where it belongs.
     */
    private LayoutInfo createLayoutInfo(
            Path backupDirPath,
            Path layoutFilePath,
            byte[] layoutFileData) throws IOException {
        LayoutReader layoutReader = new LayoutReader(osDetailSupplier, objectMapper, layoutFileData);
        Layout layout = layoutReader.read();
        return new LayoutInfo(fileService, objectMapper, backupDirPath, layoutFilePath, layout);
    }

    /**
     * The SecurityService is opened once and closed on every exit, including exceptions. Key
     * unwrapping and mount decoding both run through this one instance. Order matters: layout
     * first, then key, then mounts, then indexes, then the optional meta restore, and finally
     * storing.
     */
    public BackupInfo downloadPreviousBackup(
            AccountCredentials accountCredentials,
            BackupLocationFactory backupLocationFactory,
            BackupDownloadContext backupDownloadContext,
            Progress indexDownloadProgress,
            Optional<String> directServer) throws IOException, StoragePlatformException, KeyNotFoundException, BackupAccountCheckException {
        try (SecurityService securityService = securityServiceProvider.create()) {
            BackupDate backupDate = backupDownloadContext.getBackupDate();
            // This is the same directory that getLatestLayoutFile derives from the account id and
            // backup date, so the index files land beside the layout file.
            Path backupDirPath = backupLocationFactory.getIndexDirectoryPath(accountCredentials.getAccountId(), backupDate);
            LayoutInfo layoutInfo = getLatestLayoutFile(accountCredentials, backupDownloadContext, backupLocationFactory);
            Layout layout = layoutInfo.getLayout();

            // The user's encryption key comes from the account credentials and is tried first
            // against the backup key held in the layout.
            SecureKey userEncryptionKey = SecureKey.fromString(accountCredentials.getEncryptionKey());
            Optional<SecureKey> fetchedKey = layoutInfo.getBackupKey(securityService, userEncryptionKey);
            // Only fall back to the storage platform's transport key when the user key does not unlock the backup key
            SecureKey secureKey = fetchedKey.isPresent() ?
                    fetchedKey.get() :
                    getKeyFromStoragePlatform(layoutInfo, backupDownloadContext, securityService);

            // Mount entries can only be read once a backup key is unlocked; they supply the index
            // ids and paths used below.
            ImmutableList<MountEntry> mountEntries = layoutInfo.getMounts(securityService, secureKey);

            // All index sizes are summed before any download, so the progress total is known up
            // front. For example, mounts of 300 and 700 bytes reset progress to 1000 bytes, and
            // each downloadIndex callback advances it from where the earlier mounts ended.
            long totalIndexSize = 0;
            for (MountEntry mountEntry : mountEntries) {
                LOGGER.info("Requesting index size for mount {}", mountEntry.getPath().getFullPath(Joiner.on(File.separatorChar)));
                long indexSize = backupDownloadContext.getIndexSize(mountEntry.getIndexId());
                LOGGER.info("Index size for mount {} is {}", mountEntry.getPath().getFullPath(Joiner.on(File.separatorChar)), BytesToSize.format(indexSize));
                totalIndexSize += indexSize;
            }
            LOGGER.info("Total size of backup indexes is {}", BytesToSize.format(totalIndexSize));
            // Progress is reset to the summed total and given a received-speed message, before any
            // index bytes arrive.
            indexDownloadProgress.reset(totalIndexSize);
            indexDownloadProgress.setMessageSource(speedMessageFactory.received(indexDownloadProgress));


            // It holds the mount whose type is META. If several mounts were META, the last one in
            // list order would be kept.
            Optional<MountEntry> metaMountOptional = Optional.empty();
            // This is a running byte offset. It lets each mount's callback report progress across
            // all indexes, not per index.
            long downloadedOfEarlierMounts = 0L;

            for (MountEntry mountEntry : mountEntries) {
                LOGGER.info("Retrieving index for mount {}", mountEntry.getPath().getFullPath(Joiner.on(File.separatorChar)));
                Path indexFilePath = backupDirPath.resolve(mountEntry.getIndexId() + ".index");
                // CREATE with TRUNCATE_EXISTING overwrites any index file left by an earlier run.
                // No stale trailing bytes survive when the new index is shorter.
                try (SeekableByteChannel channel = Files.newByteChannel(indexFilePath, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                    UUID indexId = mountEntry.getIndexId();
                    // This effectively final copy is needed because the lambda below cannot
                    // capture the changing offset variable.
                    long earlier = downloadedOfEarlierMounts;
                    backupDownloadContext.downloadIndex(
                            indexId,
                            ProgressCallback.progressOnly(downloaded -> indexDownloadProgress.update(earlier + downloaded)),
                            channel);
                    // The offset advances by the bytes actually written to the channel, not by the
                    // size reported earlier. For example, after a 300-byte first index, a second
                    // index reporting 50 bytes updates progress to 350.
                    downloadedOfEarlierMounts += channel.size();
                }
                if (mountEntry.getType() == MountType.META) {
                    metaMountOptional = Optional.of(mountEntry);
                }
            }

            // The descriptor marks the backup as ONLINE, points at the index directory's absolute
            // path and uses the backup date from the parsed layout.
            BackupDescriptor backupDescriptor = new BackupDescriptor(StoragePlatformBackupType.ONLINE, backupDirPath.toFile().getAbsolutePath(), layout.getBackupDate());

            TreePathFactory treePathFactory = storageSystem.getTreePathFactory();
            // BackupInfo is built before the meta restore because both the restore context and the
            // calculator take it as input.
            BackupInfo backupInfo = backupInfoFactory.loadBackupInfo(secureKey, layoutInfo, backupDescriptor, mountEntries);
            if (metaMountOptional.isPresent()) {
                // The restore date is the current time in whole epoch seconds. For example,
                // 1,700,000,123,456 ms becomes 1,700,000,123.
                long restoreDateInSeconds = System.currentTimeMillis() / 1000;
                TreePath treePath = metaMountOptional.get().getPath();

                BasicLayeredSelectionModelEditor selectionModelEditor = new BasicLayeredSelectionModelEditor();
                // Only the meta mount's tree path is included, in the PrimaryFeature layer, so the
                // restore selection covers that mount alone.
                selectionModelEditor.getLayerEditor(Authority.PrimaryFeature).includeNode(treePath);
                RestoreContext restoreContext = restoreContextFactory.getContext(accountCredentials, backupInfo, restoreDateInSeconds, directServer);
                // Stage info is created with 0 and stamped with the current time as its start,
                // before the calculator receives it.
                TaskProgressStageInfo taskProgressStageInfo = TaskProgressStageInfo.create(0);
                taskProgressStageInfo.setStartedTime(System.currentTimeMillis());

                try {
                    // The payload input provider is opened for the calculation and closed once
                    // calculate returns or throws.
                    try (BackupMountPayloadInputProvider payloadInputProvider = restoreContext.getProvider()) {
                        // The restore location policy gets the index directory as a tree path,
                        // parsed with the storage system's own factory.
                        MetaDownloadRestoreLocationPolicy restoreLocationPolicy = new MetaDownloadRestoreLocationPolicy(storageSystemService, treePathFactory.parse(backupDirPath.toString()));
                        RestoreScanConfigurationFactory restoreScanConfigurationFactory =
                                filesRestoreScanConfigurationFactory.createConfigurationFactory(
                                        treePathFactory, selectionModelEditor, backupInfo, restoreLocationPolicy);
                        // The calculator runs with an empty issue handler, disabled cancellation
                        // and an empty post-restore hook. The selection function returns an empty
                        // list for any volumes, and the restore-at-reboot tracker is the empty
                        // per-restore instance.
                        RestoreCalculatorExecutor calculator = new RestoreCalculatorFactory().create(
                                securityServiceProvider,
                                backupInfo,
                                IssueHandler.empty(),
                                storageSystem,
                                restoreScanConfigurationFactory.create(RestoreAtRebootItemTracker.PerRestore.EMPTY),
                                (SelectionModel selectionModel) -> volumes -> Collections.emptyList(),
                                false,
                                true,
                                false,
                                false,
                                false,
                                payloadInputProvider,
                                CancellationToken.DISABLED,
                                strRes,
                                new ScanExecutorServiceFactory(1),
                                new ScanCompletionServiceFactory(),
                                taskProgressStageInfo,
                                statusText,
                                new BooleanIndexEntryVisitorSupplierFactory(),
                                PostRestoreHook.EMPTY,
                                calculatorFunctionsFactory);
                        // If the calculation fails, it surfaces only through the two catch blocks
                        // below.
                        calculator.calculate();
                    }
                } catch (InterruptedException e) {
                    // InterruptedException is not in this method's throws clause. It is rethrown
                    // as an InterruptedIOException with the original as its cause, so callers can
                    // still tell an interruption apart.
                    InterruptedIOException interruptedIOException = new InterruptedIOException();
                    interruptedIOException.initCause(e);
                    throw interruptedIOException;
                } catch (CalculationExecutionException e) {
                    // A calculation failure becomes a plain IOException that keeps the original
                    // message and cause.
                    throw new IOException(e.getMessage(), e);
                }
            }

            LOGGER.info("Saving backup info");
            // The layout info is stored only after every index download and any meta restore
            // succeed. An exception anywhere earlier leaves it unstored by this method.
            layoutInfo.store();
            return backupInfo;
        }

    }

    /**
     * This is the fallback key path. The platform's transport key is tried against the layout's
     * backup key. If that key also fails, an unchecked IllegalStateException is thrown rather than
     * KeyNotFoundException.
     */
    private SecureKey getKeyFromStoragePlatform(
            LayoutInfo layoutInfo,
            BackupDownloadContext backupDownloadContext,
            SecurityService securityService) throws IOException, StoragePlatformException, KeyNotFoundException {
        SecureKey transportKey = backupDownloadContext.getTransportKey();
        Optional<SecureKey> secureKeyOptional = layoutInfo.getBackupKey(securityService, transportKey);
        return secureKeyOptional.orElseThrow(() -> new IllegalStateException("incorrect encryption key"));
    }
}
