/*
 * Loads a snapshot's metadata items into a map from relative tree path to bytes, built on first
 * access and cached afterwards. getDataMap reads the index items, opens one payload reader over
 * the snapshot and, for each item, takes the bytes from one of four sources: the embedded hash, a
 * global container for large items, older local copy backups when this copy lacks full data, or
 * the snapshot payload itself. Entries are found by scanning the payload forward by item id, and
 * their bytes are assembled from DATA chunks until END. Trackers for older backups are opened on
 * demand, reused across items and closed once loading ends.
 */
package com.jalvelio.backup.meta;

import com.jalvelio.backup.BackupFinder;
import com.jalvelio.backup.localcopy.LocalCopyFunctions;
import com.jalvelio.backup.snapshot.BaseEntryNotFoundException;
import com.jalvelio.backup.snapshot.GlobalContainerFunctions;
import com.jalvelio.backup.snapshot.LocalCopyBackupTracker;
import com.jalvelio.backup.snapshot.LocalCopyOpenBackupFactory;
import com.jalvelio.backup.snapshot.LocalCopyPayloadReader;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.Closeables;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.datapack.compression.Chunk;
import com.jalvelio.disk.MetaItem;
import com.jalvelio.dto.backup.LocalCopyMetadata;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.payload.AbstractPayloadEntryReaderResultVisitor;
import com.jalvelio.payload.EndOfEntriesResult;
import com.jalvelio.payload.EntryResult;
import com.jalvelio.payload.PayloadEntryHeader;
import com.jalvelio.payload.PayloadEntryReader;
import com.jalvelio.payload.PayloadEntryReaderResult;
import com.jalvelio.payload.ThumbprintResult;
import com.jalvelio.restore.snapshot.GlobalSnapshotPayloadReaderProvider;
import com.jalvelio.restore.snapshot.SnapshotPayloadReaderProvider;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.snapshot.PayloadReader;
import com.jalvelio.snapshot.SnapshotReferencedPayloadReaderSupplierFactory;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class SnapshotMetaInput extends AbstractMetaInput {

    private final ImmutableList<Path> payloadPaths;
    private final StringResource strRes;
    /**
     * Null until the first getDataMap call succeeds. Because equals and hashCode include it, an
     * instance's equality and hash change once it has loaded.
     */
    private Map<TreePath, byte[]> dataMap;
    /**
     * Items whose scanned size is at least this value are read from the global container, not from
     * this snapshot's payload.
     */
    private final long threshold;
    private final GlobalContainerFunctions globalContainerFunctions;
    private final AccountCredentials accountCredentials;
    private final LocalCopyOpenBackupFactory localCopyOpenBackupFactory;
    private final SettingStore settingStore;
    private final BackupFinder backupFinder;
    /**
     * Entry n is the tracker for the n-th older backup reached by read; entries are added in order
     * on demand and the list is closed and emptied at the end of readItemData.
     */
    private final List<LocalCopyBackupTracker> trackers = Lists.newArrayList();
    private final LocalCopyFunctions localCopyFunctions = new LocalCopyFunctions();

    public SnapshotMetaInput(Path snapshotPath, UUID metaEntryId, TreePath metaMountPath, SecureKey backupKey, ImmutableList<Path> payloadPaths, StringResource strRes, FileService fileService, SecurityServiceProvider securityServiceProvider,
                             long threshold, GlobalContainerFunctions globalContainerFunctions, AccountCredentials accountCredentials, LocalCopyOpenBackupFactory localCopyOpenBackupFactory, SettingStore settingStore, BackupFinder backupFinder) {
        super(snapshotPath, metaEntryId, metaMountPath, backupKey, fileService, securityServiceProvider);
        this.payloadPaths = payloadPaths;
        this.strRes = strRes;
        this.threshold = threshold;
        this.globalContainerFunctions = globalContainerFunctions;
        this.accountCredentials = accountCredentials;
        this.localCopyOpenBackupFactory = localCopyOpenBackupFactory;
        this.settingStore = settingStore;
        this.backupFinder = backupFinder;
    }

    @Override
    public Set<TreePath> listMeta() throws IOException {
        return getDataMap().keySet();
    }

    /**
     * Throws IllegalStateException for an unknown path and returns a copy, so callers cannot
     * change the cached array.
     */
    public byte[] readMeta(TreePath path) throws IOException {
        Map<TreePath, byte[]> dataMap = getDataMap();
        Preconditions.checkState(dataMap.containsKey(path), "data entry not found %s", path.getFullPath(Joiner.on(File.separatorChar)));
        byte[] data = dataMap.get(path);
        return Arrays.copyOf(data, data.length);
    }

    @Override
    protected Map<TreePath, byte[]> getDataMap() throws IOException {
        // All reading happens on the first call; if it throws, the field stays null and the next
        // call tries again from scratch.
        if (dataMap == null) {
            List<IndexItemCommonEntry> items = readItems();
            dataMap = readItemData(items);
        }
        return dataMap;
    }

    /**
     * Resources are closed in reverse order: the reader, then the provider and security service,
     * then the trackers opened while reading.
     */
    Map<TreePath, byte[]> readItemData(List<IndexItemCommonEntry> items) throws IOException {
        Map<TreePath, byte[]> dataMap = Maps.newHashMap();
        CancellationToken cancellationToken = new CancellationToken();

        SnapshotReferencedPayloadReaderSupplierFactory snapshotReferencedPayloadReaderSupplierFactory = new SnapshotReferencedPayloadReaderSupplierFactory(strRes, backupKey, payloadPaths, cancellationToken, fileService);

        // Declared first, so the trackers are closed last. If reading failed, a failure to close
        // them is added to that error as suppressed instead of replacing it.
        try (
                Closeable trackersCloser = () -> {
                    try {
                        Closeables.close(trackers);
                    } finally {
                        trackers.clear();
                    }
                };
                SecurityService securityService = securityServiceProvider.create();
                SnapshotPayloadReaderProvider snapshotPayloadReaderProvider = new SnapshotPayloadReaderProvider(strRes, backupPath, metaEntryId, snapshotReferencedPayloadReaderSupplierFactory, securityService, backupKey, cancellationToken, fileService);
                PayloadReader reader = snapshotPayloadReaderProvider.from(0, 0L);
        ) {
            // One reader serves every item, so its position carries over from one item to the
            // next.
            collectItemData(dataMap, items, reader, cancellationToken, securityService);
        }
        return dataMap;
    }

    void collectItemData(Map<TreePath, byte[]> dataMap, List<IndexItemCommonEntry> items, PayloadReader reader, CancellationToken cancellationToken, SecurityService decryption) throws IOException {
        // A single 64 KiB buffer is reused for every chunk of every item.
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        // Looked up once per load; when empty, the local copy path in restoreMetaData is never
        // taken.
        Optional<LocalCopyMetadata> localCopyMetaData = localCopyOpenBackupFactory.getLocalCopyMetaData(backupPath);
        for (IndexItemCommonEntry item : items) {
            Thumbprint thumbprint = item.getThumbprint();
            HashType hashType = thumbprint.getHash().getType();
            // An item with no hash type cannot be resolved by any source, so loading stops with
            // IllegalStateException.
            Preconditions.checkState(hashType != HashType.NONE, "hash type not supported (%s)", hashType);
            byte[] itemData = getItemData(reader, cancellationToken, decryption, buffer, item, thumbprint, hashType, localCopyMetaData);
            // The key is the item's path made relative by the base class, which is what listMeta
            // and readMeta expose.
            dataMap.put(getRelativeItemPath(item.getPath()), itemData);
        }
    }

    private byte[] getItemData(PayloadReader reader, CancellationToken cancellationToken,
                               SecurityService securityService,
                               ByteBuffer buffer, IndexItemCommonEntry item, Thumbprint thumbprint,
                               HashType hashType, Optional<LocalCopyMetadata> localCopyMetaData)
            throws IOException {
        byte[] itemData;
        // For EMBEDDED hashes the hash bytes are the content, so the shared reader is not advanced
        // for this item.
        if (hashType == HashType.EMBEDDED) {
            itemData = thumbprint.getHash().getData();

        } else {
            itemData = restoreMetaData(reader, cancellationToken, securityService, buffer, item, thumbprint, localCopyMetaData);
        }
        return itemData;
    }

    // Walks back through older local copy backups until one holds the full data for the thumbprint
    private byte[] read(SecurityService securityService, SettingStore settingStore,
                        Thumbprint thumbprint, int backupNumber, Path backupPath,
                        CancellationToken cancellationToken, ByteBuffer buffer, LocalCopyMetadata localCopyMetadata) throws IOException {
        // Because calls go 0, 1, 2 and each adds at most one tracker, the size equals backupNumber
        // whenever one is added. The older backup is found from the path passed in: the current
        // backup for number 0, otherwise the previous tracker's backup. Example: if one item walks
        // to number 1, two trackers exist, and a later item reuses both without reopening.
        if (trackers.size() <= backupNumber) {
            Path oldBackup = localCopyFunctions.getOlderBackup(backupPath, localCopyMetadata);
            LocalCopyBackupTracker localCopyBackupTracker = localCopyOpenBackupFactory.openNewBackupTracker(oldBackup, metaMountPath, accountCredentials, securityService, settingStore, cancellationToken, backupFinder);
            trackers.add(localCopyBackupTracker);
        }

        LocalCopyBackupTracker localCopyBackupTracker = trackers.get(backupNumber);
        LocalCopyPayloadReader localCopyPayloadReader = localCopyBackupTracker.getLocalCopyPayloadReader();
        // Every backup in the chain must hold a base entry for the thumbprint, otherwise
        // BaseEntryNotFoundException is thrown.
        IndexItemCommonEntry indexItemCommonEntry = localCopyPayloadReader
                .getBaseIndexEntry(thumbprint)
                .orElseThrow(() -> new BaseEntryNotFoundException(strRes));

        // The walk ends at the first backup whose state marks the data full; otherwise it
        // continues one level deeper using that backup's path and metadata.
        if (localCopyFunctions.isDataFull(localCopyBackupTracker.getLocalCopyMetadata(), indexItemCommonEntry.getState())) {
            return getMetaBytes(localCopyPayloadReader.getPayloadReader(), buffer, indexItemCommonEntry, indexItemCommonEntry.getId());
        }

        return read(securityService, settingStore, thumbprint, backupNumber + 1, localCopyBackupTracker.getBackupPath(), cancellationToken, buffer, localCopyBackupTracker.getLocalCopyMetadata());
    }

    private byte[] restoreMetaData(PayloadReader reader, CancellationToken cancellationToken,
                                   SecurityService securityService,
                                   ByteBuffer buffer,
                                   IndexItemCommonEntry item,
                                   Thumbprint thumbprint, Optional<LocalCopyMetadata> localCopyMetaData) throws IOException {
        // This check comes first, so a large item is read from the global container even when the
        // local copy lacks its full data.
        if (item.getScannedSize() >= threshold) {
            return restoreMetaDataFromGlobal(cancellationToken, securityService, buffer, item, thumbprint);
        }

        if (localCopyMetaData.isPresent() && !localCopyFunctions.isDataFull(localCopyMetaData.get(), item.getState())) {
            // Reads and discards one entry from the snapshot reader before the bytes are fetched
            // from older backups.
            reader.readEntry();
            return read(securityService, settingStore, thumbprint, 0, backupPath, cancellationToken,
                    buffer, localCopyMetaData.get());
        }
        // The entry is found in the current snapshot payload by the item's own id.
        return getMetaBytes(reader, buffer, item, item.getId());
    }

    private byte[] restoreMetaDataFromGlobal(CancellationToken cancellationToken, DecryptionService decryption, ByteBuffer buffer, IndexItemCommonEntry item, Thumbprint thumbprint) throws IOException {
        // The global store sits in a ".global" directory next to the backup, so the backup path
        // must have a parent.
        Optional<Path> fileNameOptional = Optional.ofNullable(backupPath.getParent());
        Preconditions.checkState(fileNameOptional.isPresent(), "Parent file must be present");
        Path fileName = fileNameOptional.get();
        Path globalTargetPath = globalContainerFunctions.computeGlobalPath(fileName.resolve(".global"),
                globalContainerFunctions.computeGlobalHash(thumbprint));

        // The thumbprint's hash bytes serve as the key for the global container, both for the
        // referenced supplier and for the provider below.
        SnapshotReferencedPayloadReaderSupplierFactory snapshotReferencedPayloadReaderSupplierFactory = new SnapshotReferencedPayloadReaderSupplierFactory(strRes, new SecureKey(thumbprint.getHash().getData()), ImmutableList.of(globalTargetPath), cancellationToken, fileService);

        try (
                GlobalSnapshotPayloadReaderProvider snapshotPayloadReaderProvider = new GlobalSnapshotPayloadReaderProvider(strRes, globalTargetPath, snapshotReferencedPayloadReaderSupplierFactory, decryption, new SecureKey(thumbprint.getHash().getData()), cancellationToken, fileService);
                PayloadReader readerGlobal = snapshotPayloadReaderProvider.from(0, 0L)
        ) {
            // Each global container is opened per item, its entry is looked up with id 0, and it
            // is closed after reading.
            return getMetaBytes(readerGlobal, buffer, item, 0);
        }
    }

    private byte[] getMetaBytes(PayloadReader reader, ByteBuffer buffer, IndexItemCommonEntry item, int id) throws IOException {
        try (PayloadEntryReader entryReader = findPayloadEntryReader(id, reader)) {
            return readItemData(item, entryReader, buffer);
        }
    }

    /**
     * Results that the visitor ignores are skipped. Entries with a lower id are consumed so the
     * stream moves past their data, and a higher id fails. Example: looking for id 5, entry 3 is
     * consumed, then 5 is returned; had 7 appeared first, IllegalStateException is thrown.
     */
    private PayloadEntryReader findPayloadEntryReader(int itemId, PayloadReader reader) throws IOException {
        while (true) {
            PayloadEntryReaderResult entry = reader.readEntry();
            CaptureEntryVisitor capture = new CaptureEntryVisitor();
            entry.accept(capture);
            if (!capture.getResult().isPresent()) {
                continue;
            }
            EntryResult entryResult = capture.getResult().get();
            PayloadEntryReader entryReader = entryResult.getReader();
            PayloadEntryHeader header = entryReader.header();
            if (itemId == header.getItemId()) {
                return entryReader;
            } else {
                Preconditions.checkState(itemId > header.getItemId(), "expected id not found (%s != %s)", itemId, header.getItemId());
                entryReader.consumeFully();
            }
        }
    }

    private byte[] readItemData(IndexItemCommonEntry item, PayloadEntryReader entryReader, ByteBuffer buffer) throws IOException {
        long itemSize = item.getThumbprint().getSize();
        MetaItem.warnIfExceeded(item.getPath(), itemSize);
        // The array is sized from the thumbprint, so chunk data must add up to exactly this size;
        // more data than this makes System.arraycopy throw IndexOutOfBoundsException.
        byte[] itemData = new byte[(int) itemSize];
        int itemOffset = 0;
        while (true) {
            Chunk chunk = entryReader.readChunk(buffer);
            switch (chunk.getType()) {
                case DATA:
                    // Only chunks with offset zero are accepted, so each chunk's bytes are
                    // appended in order.
                    Preconditions.checkState(chunk.getDataOffset() == 0, "patch unsupported");
                    System.arraycopy(chunk.getData(), chunk.getDataOffset(), itemData, itemOffset, chunk.getDataLength());
                    itemOffset += chunk.getDataLength();
                    break;
                case END:
                    // Example: for a 100-byte item, chunks of 60 and 40 bytes pass; stopping after
                    // 60 fails this check.
                    Preconditions.checkState(itemOffset == itemSize, "item is missing chunks, read only %s of %s bytes", itemOffset, itemSize);
                    return itemData;
                default:
                    throw new IllegalStateException("unsupported chunk type " + chunk.getType());
            }
        }
    }

    /**
     * Keeps the EntryResult it visits. Thumbprint and end-of-entries results fail at once, because
     * the scan expects an entry before either.
     */
    private static class CaptureEntryVisitor extends AbstractPayloadEntryReaderResultVisitor {

        private Optional<EntryResult> result = Optional.empty();

        public Optional<EntryResult> getResult() {
            return result;
        }

        @Override
        public void visit(EntryResult result) {
            this.result = Optional.of(result);
        }

        @Override
        public void visit(ThumbprintResult result) {
            throw new IllegalStateException("thumbprint entry not expected");
        }

        @Override
        public void visit(EndOfEntriesResult result) {
            throw new IllegalStateException("end of entries not expected");
        }
    }

    /**
     * Compares only payloadPaths, strRes and the loaded data map; base class state and the other
     * fields are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SnapshotMetaInput that = (SnapshotMetaInput) o;

        if (payloadPaths != null ? !payloadPaths.equals(that.payloadPaths) : that.payloadPaths != null) {
            return false;
        }
        if (strRes != null ? !strRes.equals(that.strRes) : that.strRes != null) {
            return false;
        }
        return dataMap != null ? dataMap.equals(that.dataMap) : that.dataMap == null;

    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal instances get equal hashes.
        int result = payloadPaths != null ? payloadPaths.hashCode() : 0;
        result = 31 * result + (strRes != null ? strRes.hashCode() : 0);
        result = 31 * result + (dataMap != null ? dataMap.hashCode() : 0);
        return result;
    }
}
