/*
 * Prunes a local copy's shared global directory. It lists the copy's backups and marks local
 * backups outside retention as stale. It then builds a Bloom filter of SHA-256 digests from the
 * indexes of the backups it keeps, and deletes the files in the global tree whose hex path names
 * the filter rules out. cleanup drives these steps in order and stores the global path and
 * encryption key in fields that the later private methods read. Failures while the filter is built
 * propagate and end the run before any global entry is deleted, while failures during the
 * directory walk are only logged.
 */
package com.jalvelio.agentservice.localcopy;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.BackupMetadata;
import com.jalvelio.backup.BackupMetadataService;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.backup.snapshot.GlobalContainerFunctions;
import com.jalvelio.backup.snapshot.GlobalThreshold;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.issue.LogIssueHandler;
import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.TreePath;
import com.jalvelio.datapack.channel.DataPackInputChannel;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.disk.TreeWalker;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.disk.VolumeFunctions;
import com.jalvelio.dto.backup.BackupMetadataTransferModel;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.BackupType;
import com.jalvelio.index.AbstractIndexEntryVisitor;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.indexio.IndexHeader;
import com.jalvelio.indexio.IndexSequentialReader;
import com.jalvelio.indexio.SequentialIndexDataInput;
import com.jalvelio.agentservice.localcopy.LocalCopyListBackupService;
import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanEntryVisitorAdapter;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanItemLink;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;
import com.jalvelio.scan.Volume;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.agentservice.backup.stored.BackupLocationSource;
import com.jalvelio.agentservice.backup.stored.BackupsInfoResult;
import com.jalvelio.agentservice.backup.stored.ListBackupsService;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Preconditions;
import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;
import com.google.common.io.BaseEncoding;
import com.talrotro.telemetry.TelemetrySession;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LocalCopyGlobalCleanupService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyGlobalCleanupService.class);

    private final SecurityServiceProvider securityServiceProvider;
    private final BackupMetadataService backupMetadataService;
    private final LayoutService layoutService;
    /**
     * Shared by every visitor built in processIndexes; AddIndexEntryToBloomFilter resets it before
     * each digest, so no state carries over from one entry to the next.
     */
    private final MessageDigest messageDigest;
    private final FileService fileService;
    private final StorageSystemService storageSystemService;
    private final LocalCopyListBackupService localCopyListBackupService;
    private final ListBackupsService listBackupsService;
    private final StringResource stringResource;
    private final GlobalContainerFunctions globalContainerFunctions;
    private final TreeWalkerFactory treeWalkerFactory;
    /**
     * Set at the start of each cleanup call; backup directories are resolved as its siblings, each
     * named by its backup date string.
     */
    private Path globalPath;
    /**
     * Encryption key string taken from the credentials in cleanup and parsed into a SecureKey
     * again for each kept backup's layout.
     */
    private String secureKey;

    LocalCopyGlobalCleanupService(
            TreeWalkerFactory treeWalkerFactory,
            BackupMetadataService backupMetadataService,
            LayoutService layoutService,
            FileService fileService,
            SecurityServiceProvider securityServiceProvider,
            MessageDigest messageDigest,
            StorageSystemService storageSystemService,
            LocalCopyListBackupService localCopyListBackupService,
            ListBackupsService listBackupsService,
            StringResource stringResource,
            GlobalContainerFunctions globalContainerFunctions) {
        // Any other algorithm fails construction with IllegalStateException; the match ignores
        // case, so "sha-256" also passes. The filter's keys are these digests, and the walk
        // decodes entry names back into bytes to look them up.
        Preconditions.checkState(messageDigest.getAlgorithm().equalsIgnoreCase("SHA-256"),
                "messageDigest needs to have an algorithm of type 'SHA-256'");
        this.treeWalkerFactory = treeWalkerFactory;
        this.storageSystemService = storageSystemService;
        this.stringResource = stringResource;
        this.backupMetadataService = backupMetadataService;
        this.securityServiceProvider = securityServiceProvider;
        this.layoutService = layoutService;
        this.fileService = fileService;
        this.messageDigest = messageDigest;
        this.localCopyListBackupService = localCopyListBackupService;
        this.listBackupsService = listBackupsService;
        this.globalContainerFunctions = globalContainerFunctions;
    }

    /**
     * The order matters: markBackup and populateBloomFilter read globalPath and secureKey, which
     * are only assigned here, so they must be set before those calls.
     */
    void cleanup(
            Path localCopyPath, AccountCredentials credentials, SettingStore settingStore,
            StatusText statusText, BackupLocationFactory backupLocationFactory,
            TelemetrySession telemetrySession
    ) throws IOException {
        //list all backups for a local copy
        globalPath = globalContainerFunctions.computeGlobalPathFromLocalCopyPath(localCopyPath,
                credentials.getAccountId());
        List<BackupLocationSource> backupLocationSources =
                Collections.singletonList(BackupLocationSource.localCopies(localCopyPath,
                        credentials.getAccountId()));
        // Lists backups from this one local-copy source with timeouts disabled; the result is
        // copied into a new list before it is filtered.
        BackupsInfoResult backupsInfoResult = listBackupsService
                .getBackupsInfoResult(credentials, backupLocationFactory, backupLocationSources,
                        settingStore, statusText, true, TimeoutTimer.DISABLED, telemetrySession);
        List<BackupInfo> backupInfoList = new ArrayList<>(backupsInfoResult.getBackupInfoList());
        secureKey = credentials.getEncryptionKey();

        //mark out dates based upon retention.
        List<BackupInfo> backupsToKeep = markBackup(backupInfoList);

        if (!fileService.exists(globalPath.toAbsolutePath())) {
            return;
        }

        // Building the filter reads every index of every kept backup; any exception from it leaves
        // cleanup before cleanGlobal deletes anything.
        BloomFilter<byte[]> bloomFilter = buildBloomFilter(backupsToKeep);
        StorageSystem storageSystem = storageSystemService.getStorageSystem(settingStore);
        cleanGlobal(storageSystem, bloomFilter);
    }

    /**
     * Returns the backups the retention service keeps. Of the rest, only those of type LOCAL are
     * marked stale.
     */
    private List<BackupInfo> markBackup(List<BackupInfo> backupInfoList) throws IOException {
        // Local backups outside retention are marked as stale
        List<BackupInfo> backupsInRetention =
                localCopyListBackupService.listLocalBackupsInRetention(backupInfoList, false);
        List<BackupInfo> localBackups =
                backupInfoList.stream().filter(backupInfo -> backupInfo.getType() == BackupType.LOCAL)
                        .collect(Collectors.toList());
        // removeAll relies on BackupInfo equality; what remains are the local backups that the
        // retention service did not return.
        localBackups.removeAll(backupsInRetention);

        for(BackupInfo backup: localBackups) {
            // A backup's folder sits beside the global directory and is named by its date string,
            // so resolveSibling maps each backup to its folder.
            markAsStale(globalPath.resolveSibling(BackupDate.fromInstant(backup.getDate()).asString()));
        }
        return backupsInRetention;
    }

    private void markAsStale(Path backup) throws IOException {
       // Reads the backup's current transfer model and hands it back to writeStaleState for the
       // same directory.
       BackupMetadataTransferModel backupMetadata = backupMetadataService.getTransferModel(backup);
       backupMetadataService.writeStaleState(backupMetadata, backup);
    }

    private void cleanGlobal(StorageSystem storageSystem, BloomFilter<byte[]> bloomFilter) throws IOException {
        //delete the regular files directly in the global directory
        try (DirectoryStream<Path> tempPaths
                     = fileService.newDirectoryStream(globalPath, p -> fileService.isRegularFile(p))) {
            // Only regular files at the top level of the global directory are deleted here;
            // subdirectories are left for the walk below.
            for (Path tempPath : tempPaths) {
                fileService.delete(tempPath);
            }
        }

        //traverse the global directory on its volume to remove entries not referenced by kept backups.
        TreePath targetDir = storageSystem.getTreePathFactory().parse(globalPath.toAbsolutePath().toString());

        // A network path's root is registered as a volume first, so that the volume list below can
        // include it; any issues are sent to the log.
        if (NetworkPath.isNetworkPath(targetDir.getFullPath(File.separator))) {
            storageSystem.addNetworkVolume(targetDir.getRoot().getName(), new LogIssueHandler(stringResource, LOGGER, IssueHandler.empty()));
        }

        Iterable<Volume> volumes = storageSystem.listVolumes();

        // Picks the volume whose mount path is the longest parent of the global directory. If no
        // mount path or volume matches, nothing is traversed and the method returns without error.
        VolumeFunctions.findLongestParentPath(volumes, targetDir).ifPresent(mountPath ->
                VolumeFunctions.findVolume(volumes, mountPath).ifPresent(volume ->
                        traverseGlobal(storageSystem, bloomFilter, targetDir, volume, mountPath)
                )
        );
    }

    private void traverseGlobal(StorageSystem storageSystem, BloomFilter<byte[]> bloomFilter,
                                TreePath root, Volume volume, TreePath mountPoint) {
        TreeEntrySystem treeEntrySystem = storageSystem.getVolumeEntrySystem(volume, mountPoint);
        LOGGER.info(stringResource.format("traversing.global.path.0", root.getFullPath(File.separator)));
        try {
            // The cast assumes the located root is a container. Cancellation is disabled, so the
            // walk cannot be stopped once started.
            ScanEntry scanEntry = treeEntrySystem.locate(root);
            TreeWalker treeWalker =
                    treeWalkerFactory.create((ScanContainerEntry) scanEntry, treeEntrySystem,
                            CancellationToken.DISABLED, GlobalFilter.INSTANCE, false);
            ProcessItems processItems = new ProcessItems(bloomFilter, fileService, stringResource);

            for (ScanEntry entry : treeWalker) {
                entry.accept(processItems);
            }
        } catch (IOException e) {
            // Only IOException is caught, and it is logged without being rethrown, unlike the
            // filter-building phase, which aborts cleanup.
            LOGGER.error(stringResource.getString("could.not.get.root.for.global"), e);
        }
    }

    /**
     * 2 << 23 is 16,777,216 expected insertions. At a 1% false-positive rate, about one
     * unreferenced entry in a hundred survives. A Bloom filter never misses a digest that was put
     * into it, so entries named after kept digests are not deleted.
     */
    private BloomFilter<byte[]> buildBloomFilter(List<BackupInfo> backupsToKeep) {
        //the bloom filter expects 16M entries with a false positive
        // rate of 1/100
        BloomFilter<byte[]> hashBloomFilter = BloomFilter
                .create(Funnels.byteArrayFunnel(), 2 << 23, 0.01);

        populateBloomFilter(hashBloomFilter, backupsToKeep);

        return hashBloomFilter;
    }

    private void populateBloomFilter(BloomFilter<byte[]> hashBloomFilter, List<BackupInfo> backupsToKeep) {
        // One SecurityService serves all kept backups and is closed when the loop ends, including
        // when an exception leaves it.
        try (SecurityService securityService = securityServiceProvider.create()) {
            backupsToKeep.forEach(backupInfo -> {

                //navigate to each global path within a local copy to generate the bloom filter
                String date = BackupDate.fromInstant(backupInfo.getDate()).asString();
                Path backupPath = globalPath.resolveSibling(date);
                Path layoutPath = backupPath.resolve(date + ".layout");

                // A kept backup without its date-named .layout file aborts the whole cleanup with
                // IllegalStateException.
                Preconditions.checkState(fileService.isRegularFile(layoutPath),
                        "Could not find layout");

                try {
                    LayoutInfo layoutInfo = layoutService.loadLayoutInfo(layoutPath);
                    SecureKey userKey = SecureKey.fromString(secureKey);

                    // The backup key is unwrapped from the layout with the user key. If it is
                    // absent, cleanup also aborts, since the backup's indexes could not be
                    // decrypted.
                    Optional<SecureKey> backupKey = layoutInfo.getBackupKey(securityService, userKey);

                    Preconditions.checkState(backupKey.isPresent(),
                            "backupKey needs to be present for local copy in global");

                    processIndexes(hashBloomFilter, securityService, backupPath, backupKey.get());

                } catch (IOException e) {
                    LOGGER.error(MessageFormat
                            .format(stringResource.getString("could.not.parse.layout.in.global.0"),
                                    layoutPath.toAbsolutePath().toString()), e);
                    // Wrapped as unchecked because the forEach lambda cannot throw IOException; it
                    // propagates out of cleanup.
                    throw new UncheckedIOException(e);
                }
            });
        }
    }

    /**
     * Adds every qualifying thumbprint from every .index file directly inside one backup directory
     * to the filter.
     */
    private void processIndexes(BloomFilter<byte[]> hashBloomFilter, SecurityService securityService,
                                Path path, SecureKey backupKey) {
        try (DirectoryStream<Path> indexes = fileService.newDirectoryStream(path,
                p -> p.getFileName().toString().endsWith(".index"))) {
            BackupMetadata backupMetadata = backupMetadataService.getBackupMetadata(path);
            // The visitor carries this backup's global threshold, which decides which entries are
            // added, so a new visitor is built for each backup.
            IndexEntryVisitor addIndexEntryToBloomFilter = new AddIndexEntryToBloomFilter(hashBloomFilter,
                    messageDigest, backupMetadata.getGlobalThreshold());

            indexes.forEach(p -> {
                try (SeekableByteChannel byteChannel = fileService.newByteChannel(p, StandardOpenOption.READ)) {

                    // Each index file is read through a channel built from the index magic
                    // constant, the backup key and the shared security service.
                    DataPackInputChannel dataPackInputChannel = new DataPackInputChannel(IndexHeader.MAGIC,
                            byteChannel, backupKey, securityService);
                    try (IndexSequentialReader indexReader =
                                 new IndexSequentialReader(
                                         new SequentialIndexDataInput(
                                                 ExtraDataKeyFilter.DEFAULT, dataPackInputChannel, stringResource))) {
                        // The header must be consumed before readEntry; entries are then read
                        // until readEntry returns null.
                        indexReader.header();
                        IndexEntry indexEntry = null;
                        while ((indexEntry = indexReader.readEntry()) != null) {
                            indexEntry.accept(addIndexEntryToBloomFilter);
                        }
                    }
                } catch (IOException e) {
                    LOGGER.error(MessageFormat
                            .format(stringResource.getString("could.not.process.index.in.global.0"),
                                    p.toAbsolutePath().toString()), e);
                    throw new UncheckedIOException(e);
                }

            });
        } catch (IOException e) {
            LOGGER.error(MessageFormat.format(stringResource
                    .getString("could.not.iterate.over.indexes.in.global.0"), path
                    .toAbsolutePath().toString()), e);
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Answers true only for ScanItem and ScanNode, and false for links, errors, listing markers
     * and node ends; it is handed to the tree walker as its entry filter.
     */
    private enum GlobalFilter implements BooleanScanEntryVisitor {
        INSTANCE;

        @Override
        public boolean visit(ScanItem item) {
            return true;
        }

        @Override
        public boolean visit(ScanNode node) {
            return true;
        }

        @Override
        public boolean visit(ScanItemLink link) {
            return false;
        }

        @Override
        public boolean visit(ScanError error) {
            return false;
        }

        @Override
        public boolean visit(ScanNodeLink nodeLink) {
            return false;
        }

        @Override
        public boolean visit(ScanNodeListingStart nodeListingStart) {
            return false;
        }

        @Override
        public boolean visit(ScanNodeListingEnd nodeListingEnd) {
            return false;
        }

        @Override
        public boolean visit(ScanNodeEnd nodeEnd) {
            return false;
        }
    }

    /**
     * Visits the walked items and deletes each one whose name, decoded from its hex path, the
     * filter reports as never added.
     */
    private static class ProcessItems extends ScanEntryVisitorAdapter {
        private static final Logger LOGGER = LoggerFactory.getLogger(ProcessItems.class);
        private final BloomFilter<byte[]> bloomFilter;
        private final FileService fileService;
        private final StringResource stringResource;

        ProcessItems(BloomFilter<byte[]> bloomFilter, FileService fileService, StringResource stringResource) {
            this.bloomFilter = bloomFilter;
            this.fileService = fileService;
            this.stringResource = stringResource;
        }

        public void visit(ScanItem scanItem) {
            process(scanItem);
        }

        private void process(ScanItem entry) {
            byte[] hash = computeHash(entry);

            // A false from mightContain is certain for a Bloom filter, so only items with no
            // matching kept digest are removed. A failed delete is logged and the walk continues.
            if (!bloomFilter.mightContain(hash)) {
                Path path = Paths.get(entry.getPath().getDisplayPath(File.separator));
                LOGGER.debug("Removing .global entry " + path);
                try {
                    fileService.delete(path);
                } catch (IOException e) {
                    LOGGER.error(MessageFormat.format(stringResource.getString("could.not.delete.global.entry.0"),
                            path.toAbsolutePath().toString()), e);
                }
            }
        }

        /**
         * Rebuilds the digest bytes from a two-level layout: for a file at AB/CD/EF the names join
         * to ABCDEF and decode to 0xAB 0xCD 0xEF. An item not nested under two two-character
         * directories fails a check with IllegalStateException, which traverseGlobal does not
         * catch.
         */
        private byte[] computeHash(ScanEntry entry) {

            TreePath child = entry.getPath();
            Preconditions.checkState(child.getParent().isPresent() &&
                            child.getParent().get().getName().length() == 2,
                    "Expect parent directory");
            TreePath parent = child.getParent().get();
            Preconditions.
                    checkState(parent.getParent().isPresent() &&
                                    parent.getParent().get().getName().length() == 2,
                            "Expect grand-parent directory");
            TreePath grandParent = parent.getParent().get();
            String fullHash = grandParent.getName() + parent.getName()+ child.getName();
            return BaseEncoding.base16().decode(fullHash);
        }
    }

    /**
     * Computes each index item's key in the form the global tree uses: SHA-256 over the thumbprint
     * hash bytes followed by the size as eight big-endian bytes.
     */
    private static class AddIndexEntryToBloomFilter extends AbstractIndexEntryVisitor {

        private final BloomFilter<byte[]> bloomFilter;
        private final MessageDigest messageDigest;
        private final GlobalThreshold globalThreshold;


        AddIndexEntryToBloomFilter(BloomFilter<byte[]> bloomFilter, MessageDigest messageDigest, GlobalThreshold globalThreshold) {
            this.bloomFilter = bloomFilter;
            this.messageDigest = messageDigest;
            this.globalThreshold = globalThreshold;
        }

        @Override
        public void visit(IndexItemCommonEntry entry) {
            // Entries that fail the backup's global threshold are skipped, so this backup does not
            // keep their matching global files.
            if(!globalThreshold.test(entry.getThumbprint())) {
                return;
            }

            messageDigest.reset();

            Thumbprint thumbprint = entry.getThumbprint();
            messageDigest.update(thumbprint.getHash().getData());

            // ByteBuffer is big-endian by default, so a size of 1 adds the bytes 00 00 00 00 00 00
            // 00 01 to the digest.
            ByteBuffer sizeBytes = ByteBuffer.allocate(Long.BYTES);

            sizeBytes.putLong(thumbprint.getSize());
            messageDigest.update(sizeBytes.array());

            bloomFilter.put(messageDigest.digest());
        }
    }
}
