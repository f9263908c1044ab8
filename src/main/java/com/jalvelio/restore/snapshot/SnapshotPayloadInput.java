/*
 * Opens a forward-only lookup over one mount's payload index. The mount id is found from its path,
 * a container supplier and an index reader are opened, and the returned Lookup walks the index
 * entries, handing out the entry whose item id matches each request. Because the index is read
 * once in order, callers must ask for ids in rising order; entries for ids passed over are drained
 * and dropped. Each handed-out entry is wrapped in ItemData, which sorts IO failures into read
 * errors and corrupt-data errors and passes interruption through unwrapped. The Lookup owns both
 * the index reader and the containers and closes both.
 */
package com.jalvelio.restore.snapshot;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.datapack.compression.Chunk;
import com.jalvelio.payload.EntryResult;
import com.jalvelio.payload.PayloadEntryHeader;
import com.jalvelio.payload.PayloadEntryReader;
import com.jalvelio.payload.PayloadEntryReaderResult;
import com.jalvelio.datapack.channel.InvalidChunkDataFormatException;
import com.jalvelio.restore.RestoreItemData;
import com.jalvelio.restore.RestoreItemDataCorruptedException;
import com.jalvelio.restore.RestoreItemDataLookup;
import com.jalvelio.restore.RestoreItemDataMissingException;
import com.jalvelio.restore.RestoreItemDataReadException;
import com.jalvelio.security.SecurityService;
import com.jalvelio.snapshot.PayloadReader;
import com.jalvelio.snapshot.SeekableByteChannelSnapshotDataInput;
import com.jalvelio.snapshot.SnapshotReferencedPayloadReaderSupplier;
import com.jalvelio.snapshot.SnapshotReferencedPayloadReaderSupplierFactory;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.util.UUID;
import java.util.function.Function;
import java.util.zip.DataFormatException;

/**
 * The item data of a snapshot backup (a local copy): each mount's payload index refers to the
 * entries in the backup's payload containers.
 */
public class SnapshotPayloadInput {
    /**
     * These four values are kept so that each openItemDataLookup call can build its own readers.
     */
    private final StringResource strRes;
    private final BackupInfo backupInfo;
    private final CancellationToken cancellationToken;
    private final FileService fileService;

    /**
     * Null arguments are rejected here, so a missing dependency fails at construction rather than
     * at the first lookup.
     */
    public SnapshotPayloadInput(StringResource strRes, BackupInfo backupInfo, CancellationToken cancellationToken,
                                FileService fileService) {
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.backupInfo = Preconditions.checkNotNull(backupInfo, "backupInfo");
        this.cancellationToken = Preconditions.checkNotNull(cancellationToken, "cancellationToken");
        this.fileService = Preconditions.checkNotNull(fileService, "fileService");
    }

    /**
     * Looks up the items of the mount at mountPath. Items must be asked for in rising id order;
     * channelWrapper may wrap the payload index channel, for example to track progress.
     */
    public RestoreItemDataLookup openItemDataLookup(TreePath mountPath, SecurityService security,
                                                    Function<SeekableByteChannel, SeekableByteChannel> channelWrapper)
            throws IOException {
        // A path that maps to no mount of the backup fails with an IOException before anything is
        // opened.
        UUID mountId = backupInfo.getMountIdForPath(mountPath)
                .orElseThrow(() -> new IOException("no mount " + mountPath + " in the backup"));
        // Each lookup gets its own container supplier, bound to the given security service. The
        // returned Lookup becomes its owner.
        SnapshotReferencedPayloadReaderSupplier containers = new SnapshotReferencedPayloadReaderSupplierFactory(strRes,
                backupInfo.getBackupKey(), backupInfo.getPayloadContainerPaths(), cancellationToken, fileService)
                .create(security);
        PayloadReader index;
        // If building the index reader fails, including opening the index channel, no Lookup will
        // own the containers, so they are closed here. A close failure is added as suppressed so
        // that the original error stays the one thrown.
        try {
            index = new PayloadReader(strRes, backupInfo.getBackupKey(), security,
                    new SeekableByteChannelSnapshotDataInput(channelWrapper.apply(
                            backupInfo.getMountInput(mountId).openPayloadIndexChannel())),
                    containers, cancellationToken);
        } catch (Throwable e) {
            try {
                containers.close();
            } catch (Exception closeError) {
                e.addSuppressed(closeError);
            }
            throw e;
        }
        return new Lookup(index, containers);
    }

    /**
     * Holds at most one read-ahead entry. That entry belongs to an item id above the last one
     * asked for.
     */
    private static final class Lookup implements RestoreItemDataLookup {
        private final PayloadReader index;
        private final SnapshotReferencedPayloadReaderSupplier containers;
        /**
         * An entry that was read from the index but not handed out because its id exceeded the
         * requested one. A later get uses it without reading the index again.
         */
        private PayloadEntryReader pending;
        /**
         * Becomes false when the index reports its end or when close is called.
         */
        private boolean open = true;

        Lookup(PayloadReader index, SnapshotReferencedPayloadReaderSupplier containers) {
            this.index = index;
            this.containers = containers;
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public RestoreItemData get(int itemId, Thumbprint thumbprint, long offset, long length)
                throws InterruptedIOException, RestoreItemDataReadException, RestoreItemDataMissingException {
            // Interruption is rethrown as is. Every other IOException from the index becomes a
            // read error naming the requested item.
            try {
                // Example: the index holds items 3, 5 and 8. get(5) reads 3, drains it because 3 <
                // 5, then reads 5 and returns it. get(6) reads 8, keeps it pending and reports 6
                // missing. get(8) then returns the pending entry without touching the index.
                while (true) {
                    if (pending == null) {
                        PayloadEntryReaderResult result = index.readEntry();
                        if (result.getType() == PayloadEntryReaderResult.Type.END_OF_ENTRIES) {
                            open = false;
                            throw new RestoreItemDataMissingException("no data for item " + itemId);
                        }
                        // Index results that are neither ENTRY nor END_OF_ENTRIES are skipped, and
                        // the loop reads on.
                        if (result.getType() != PayloadEntryReaderResult.Type.ENTRY) {
                            continue;
                        }
                        pending = ((EntryResult) result).getReader();
                    }
                    int pendingId = pending.header().getItemId();
                    // The entry stays pending, so a later request for that higher id can still
                    // receive it.
                    if (pendingId > itemId) {
                        throw new RestoreItemDataMissingException("no data for item " + itemId);
                    }
                    // Pending is cleared before the entry is returned or drained, so no entry is
                    // handed out twice.
                    PayloadEntryReader reader = pending;
                    pending = null;
                    if (pendingId == itemId) {
                        return new ItemData(reader);
                    }
                    // Draining the skipped item's data moves the index stream to the start of the
                    // next entry.
                    reader.consumeFully();
                }
            } catch (InterruptedIOException e) {
                throw e;
            } catch (IOException e) {
                throw new RestoreItemDataReadException("could not read item " + itemId, e);
            }
        }

        @Override
        public void close() throws IOException {
            // Marks the lookup closed first. The finally block still closes the containers if
            // closing the index throws.
            open = false;
            try {
                index.close();
            } finally {
                containers.close();
            }
        }
    }

    /**
     * An entry reader seen as item data: a failed read may be retried, while data that can't be
     * decoded (an unknown chunk format, a broken compressed stream) is corrupt.
     */
    private static final class ItemData implements RestoreItemData {
        /**
         * This reader is handed to the caller through get, and the caller reads and closes it
         * through this wrapper.
         */
        private final PayloadEntryReader reader;

        ItemData(PayloadEntryReader reader) {
            this.reader = reader;
        }

        @Override
        public PayloadEntryHeader header() {
            return reader.header();
        }

        @Override
        public Chunk readChunk(ByteBuffer buffer)
                throws InterruptedIOException, RestoreItemDataReadException, RestoreItemDataCorruptedException {
            try {
                return reader.readChunk(buffer);
            } catch (InterruptedIOException e) {
                throw e;
            } catch (InvalidChunkDataFormatException e) {
                throw new RestoreItemDataCorruptedException(e.getMessage(), e);
            } catch (IOException e) {
                // Only the direct cause is checked, so a DataFormatException wrapped more deeply
                // is reported as a read error, not as corruption.
                if (e.getCause() instanceof DataFormatException) {
                    throw new RestoreItemDataCorruptedException(e.getMessage(), e);
                }
                throw new RestoreItemDataReadException(e.getMessage(), e);
            }
        }

        @Override
        public void consumeFully() throws InterruptedIOException, RestoreItemDataReadException {
            try {
                reader.consumeFully();
            } catch (InterruptedIOException e) {
                throw e;
            } catch (IOException e) {
                throw new RestoreItemDataReadException(e.getMessage(), e);
            }
        }

        @Override
        public long getReadLength() {
            return reader.getReadLength();
        }

        @Override
        public void close() throws InterruptedIOException, RestoreItemDataReadException {
            try {
                reader.close();
            } catch (InterruptedIOException e) {
                throw e;
            } catch (IOException e) {
                throw new RestoreItemDataReadException(e.getMessage(), e);
            }
        }
    }
}
