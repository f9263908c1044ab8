/*
 * Turns one scanned backup item into a ProcessItemResult that carries an index state, a thumbprint
 * and a PayloadResult. processItem reads the item's data stream in chunks through one shared
 * 65536-byte buffer. Each chunk is split into up to two 32768-byte blocks, and each block gets a
 * footprint that is written to the cache and folded into a data digest. That digest becomes the
 * item's thumbprint, and the data or the previous footprints go to a payload entry writer. Stubs,
 * zero-length items and hard links take shorter paths, and every failure goes through
 * processError, which restores the previous cache entry. The buffers and digests are reused
 * instance state, so one instance handles one item at a time.
 */
package com.jalvelio.backup.patching;

import com.jalvelio.backup.BackupCancelledException;
import com.jalvelio.backup.MissingEntry;
import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.backup.PayloadProduceException;
import com.jalvelio.backup.PayloadResult;
import com.jalvelio.backup.payload.MissingItemModifiedException;
import com.jalvelio.backup.payload.MountPointPayloadEntryWriter;
import com.jalvelio.backup.payload.MountPointPayloadWriter;
import com.jalvelio.backup.statistics.BackupPerformance;
import com.jalvelio.backup.statistics.Tracker;
import com.jalvelio.cache.CacheEntryReader;
import com.jalvelio.cache.CacheEntryWriter;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.Hash;
import com.jalvelio.common.TreePath;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.scan.ItemDataStream;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.Stub;
import com.jalvelio.vss.scan.ItemCheck;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.talrotro.shared.util.ExceptionUtils;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Spliterator;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class encapsulating patching logic
 * <p>
 * It is NOT MULTITHREADED, it is supposed to be used within only one thread
 */

public class ItemProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(ItemProcessor.class);

    /**
     * Zero-length input that processEmbeddedItem gives to the item check and to the embedded hash
     * for items with no data.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];
    private final BackupPerformance performanceService;
    private final CancellationToken cancellationToken;
    private final StringResource stringResource;
    /**
     * Set from DISABLED_SUPPLIER or built by a factory, depending on which static constructor was
     * used; makeChangedSet asks it per item whether change tracking applies.
     */
    private final ItemChunkChangedSet.Supplier itemChunkChangedSetSupplier;

    /**
     * Creates a new instance of this class using the given arguments
     */
    public static ItemProcessor withoutChangeTracking(
        final UUID accountId,
        final MountPointPayloadWriter payloadWriter,
        final VssComponentCheck vssComponentCheck,
        final MessageDigest dataDigest,
        final MessageDigest cacheDigest,
        final AtomicInteger stopItemId,
        final BackupPerformance performanceService,
        final CancellationToken cancellationToken,
        final StringResource stringResource) {

        // The only dependency that differs from withChangeTracking is the supplier: here the fixed
        // DISABLED_SUPPLIER is used, so no factory call and no IOException can occur.
        return new ItemProcessor(
            accountId,
            payloadWriter,
            vssComponentCheck,
            dataDigest,
            cacheDigest,
            stopItemId,
            performanceService,
            cancellationToken,
            stringResource,
            ItemChunkChangedSet.DISABLED_SUPPLIER);
    }

    /**
     * Builds the changed-set supplier by passing 65536, the same figure as the chunk buffer's
     * capacity, to the factory; an IOException from the factory reaches the caller and no
     * processor is created.
     */
    public static ItemProcessor withChangeTracking(
        final UUID accountId,
        final MountPointPayloadWriter payloadWriter,
        final VssComponentCheck vssComponentCheck,
        final MessageDigest dataDigest,
        final MessageDigest cacheDigest,
        final AtomicInteger stopItemId,
        final BackupPerformance performanceService,
        final CancellationToken cancellationToken,
        final StringResource stringResource,
        final ItemChunkChangedSet.Supplier.Factory itemChunkChangedSupplierFactory) throws IOException {
        return new ItemProcessor(
            accountId,
            payloadWriter,
            vssComponentCheck,
            dataDigest,
            cacheDigest,
            stopItemId,
            performanceService,
            cancellationToken,
            stringResource,
            itemChunkChangedSupplierFactory.create(65536));
    }

    /**
     * Both static factories end here, so the changed-set supplier is the only dependency that
     * varies between the two kinds of processor.
     */
    private ItemProcessor(
        final UUID accountId,
        final MountPointPayloadWriter payloadWriter,
        final VssComponentCheck vssComponentCheck,
        final MessageDigest dataDigest,
        final MessageDigest cacheDigest,
        final AtomicInteger stopItemId,
        final BackupPerformance performanceService,
        final CancellationToken cancellationToken,
        final StringResource stringResource,
        final ItemChunkChangedSet.Supplier itemChunkChangedSupplier) {

        this.accountId = accountId;
        this.payloadWriter = payloadWriter;
        this.vssComponentCheck = vssComponentCheck;
        this.dataDigest = dataDigest;
        this.cacheDigest = cacheDigest;
        this.stopItemId = stopItemId;

        this.performanceService = performanceService;
        this.cancellationToken = cancellationToken;
        this.stringResource = stringResource;
        this.itemChunkChangedSetSupplier = itemChunkChangedSupplier;
    }

    private final UUID accountId;
    private final MountPointPayloadWriter payloadWriter;
    private final VssComponentCheck vssComponentCheck;
    /**
     * Receives the footprint bytes of every chunk of an item in order; doItemPostProcessing
     * digests it into the item thumbprint, and processChunks resets it before each item.
     */
    private final MessageDigest dataDigest;

    /**
     * Reused for every block footprint; createFootPrint resets it before each use so no earlier
     * block leaks into the next footprint.
     */
    private final MessageDigest cacheDigest;

    /**
     * Compared with the current item id before each chunk; when they match, reading stops and
     * processItem reports the item as stopped with SERVER_ERROR.
     */
    private final AtomicInteger stopItemId;
    /**
     * The single buffer for all reads and skips, and footprints are computed from its backing
     * array. Every chunk overwrites it, so each chunk's writer must run before the next chunk is
     * read, which the sequential one-at-a-time chunk stream provides.
     */
    private final ByteBuffer chunk = ByteBuffer.allocate(65536);
    /**
     * Scratch buffers handed by readHash to the previous cache reader for the first and second
     * footprint of each chunk.
     */
    private final byte[] footprintBuf1 = new byte[16];
    private final byte[] footprintBuf2 = new byte[16];

    /**
     * The base thumbprint is verified and captured into refBaseThumbprint, so an IOException
     * afterwards is reported against whatever base was captured. A zero-size stub becomes an
     * embedded item, and a stub with an item check throws. Otherwise ADDED_NEW reports success
     * with the stub's thumbprint, and any other mode restores the previous cache entry and reports
     * a metadata-only patch.
     */
    ProcessItemResult processStub(
        ScanItem currentItem,
        final int baseItemId,
        Stub stub,
        ItemPatchDetail patchDetail,
        final PatchMode patchMode,
        final long totalSizeBefore,
        @Nullable final CacheEntryReader origCacheEntryReader,
        @Nonnull final CacheEntryWriter cacheWriter) {

        // Held in an AtomicReference so verifyAndCaptureBaseThumbprint can replace the value and
        // the catch block still reads the latest one.
        AtomicReference<Thumbprint> refBaseThumbprint = new AtomicReference<>(patchDetail.getPreviousThumbprint());
        try (Tracker ignored = performanceService.track("processing stub")) {
            stub.verifyAndCaptureBaseThumbprint(accountId, refBaseThumbprint);

            if (stub.getThumbprint().getSize() == 0) { // a zero-length stub is processed as an embedded item
                return processEmbeddedItem(currentItem, patchDetail);
            }

            TreePath curItemPath = currentItem.getPath();
            ItemCheck itemCheck = vssComponentCheck.getItemCheck(curItemPath);
            // No data is read for a stub, so an item check cannot be run over it and any check
            // other than EMPTY rejects the item.
            if (ItemCheck.EMPTY != itemCheck) {
                throw new UnsupportedItemCheckOnStubException(stringResource);
            } else {
                Thumbprint thumbprint = stub.getThumbprint();
                if (patchMode == PatchMode.ADDED_NEW) {
                    return new ProcessItemResult(IndexEntryState.ADDED, thumbprint, PayloadResult.success(
                        currentItem.getPath(), patchMode, totalSizeBefore, thumbprint.getSize(), 0, thumbprint));
                } else {
                    // Non-added stubs keep their old cache footprints: the previous entry is
                    // copied back, or the writer is reverted when there is no previous entry.
                    persistPreviousCacheEntry(origCacheEntryReader, cacheWriter);
                    return new ProcessItemResult(IndexEntryState.META, thumbprint, PayloadResult.metadataPatched(
                        currentItem.getPath(), 0, currentItem.getSize(), 0));
                }
            }
        } catch (IOException ex) {
            // baseItemId is passed as the item id and no entry writer exists yet, so no entry is
            // marked corrupt; the reported data length is 0.
            return processError(currentItem, baseItemId, patchDetail.getNormalMode(),
                refBaseThumbprint.get(), cacheWriter, origCacheEntryReader, null, ex, 0);
        }
    }

    /**
     * Reached from processStub for a zero-size stub and from processItem when the stream yielded
     * no bytes. The item check runs over empty input, and the thumbprint has size 0 and the
     * embedded hash of no bytes. The mode comes from getEmbeddedMode, where ADDED_NEW maps to
     * ADDED and any other mode maps to CHANGED. Nothing is written to the cache or the payload
     * here.
     */
    ProcessItemResult processEmbeddedItem(
        ScanItem currentItem,
        ItemPatchDetail patchDetail) {

        ItemCheck itemCheck = vssComponentCheck.getItemCheck(currentItem.getPath());
        itemCheck.check(EMPTY_BYTES, 0, 0);
        final PatchMode patchMode = patchDetail.getEmbeddedMode();
        Thumbprint thumbprint = new Thumbprint(0, Hash.embedded(EMPTY_BYTES));
        PayloadResult payloadResult = PayloadResult.success(
            currentItem.getPath(), patchMode, 0, 0, 0, thumbprint);
        return new ProcessItemResult(
            (patchMode == PatchMode.ADDED_NEW) ? IndexEntryState.ADDED : IndexEntryState.CHANGED,
            thumbprint, payloadResult);
    }

    /**
     * Writes a reference to the linked item's stored data instead of the data itself. Only when an
     * item check applies is the whole stream read, just to feed the check. The state comes from
     * comparing the link's thumbprint with the previous one: a difference gives ADDED or CHANGED
     * with a successful payload result, and equality gives META.
     */
    ProcessItemResult processHardLink(
        ScanItem currentItem,
        final int itemId,
        final HardLinkValue refentry,
        final ItemDataStream itemStream,
        final Progress progress,
        final ItemPatchDetail patchDetail,
        CacheEntryWriter cacheWriter) {

        try (Tracker ignored = performanceService.track("processing hardlink")) {
            // Written first, whether or not an item check applies, so the cache and payload
            // reference exist before any data is read.
            writeHardLinkReference(cacheWriter, payloadWriter, refentry, itemId);

            TreePath itemPath = currentItem.getPath();
            ItemCheck itemCheck = vssComponentCheck.getItemCheck(itemPath);
            if (ItemCheck.EMPTY != itemCheck) {
                // the data is read only to run the item check over it
                long latestResult = 0;
                try {
                    while (true) {
                        // Checked before every chunk so that a long check read ends at the next
                        // chunk boundary after cancellation.
                        if (cancellationToken.isCancelled()) {
                            throw new BackupCancelledException(stringResource, cancellationToken);
                        }
                        final int chunkLen = readChunk(itemStream, progress);
                        // readChunk returning 0 is taken as the end of the stream.
                        if (chunkLen == 0) {
                            break;
                        }
                        itemCheck.check(chunk.array(), 0, chunkLen);
                        latestResult += chunkLen;
                        payloadWriter.serviceSmokeSignals();
                    }
                } catch (InterruptedIOException ex) {
                    // Interruption is rethrown as PayloadInterruptedException instead of being
                    // turned into an item error result.
                    throw new PayloadInterruptedException(ex);
                } catch (IOException ex) {
                    // Other read errors become an item error carrying the bytes checked so far. No
                    // previous reader or entry writer is passed, so persistPreviousCacheEntry only
                    // reverts the cache writer.
                    return processError(currentItem, itemId, patchDetail, cacheWriter, null, null, ex, latestResult);
                }
            }

            Thumbprint thumbprint = refentry.getThumbprint();
            // Example: if the link's thumbprint equals the previous thumbprint, the item takes the
            // META branch and its full size is reported as metadata, with no payload bytes.
            if (!patchDetail.getPreviousThumbprint().equals(thumbprint)) {
                final PatchMode patchMode = patchDetail.getNormalMode();
                final long totalSizeBefore = patchDetail.getPreviousThumbprint().getSize();
                PayloadResult payloadResult = PayloadResult.success(
                    itemPath, patchMode,
                    totalSizeBefore, currentItem.getSize(), 0, thumbprint);
                return new ProcessItemResult(
                    (patchMode == PatchMode.ADDED_NEW) ? IndexEntryState.ADDED : IndexEntryState.CHANGED,
                    thumbprint, payloadResult);
            } else {
                PayloadResult payloadResult = PayloadResult.metadataPatched(
                    itemPath, 0, currentItem.getSize(), currentItem.getSize());
                return new ProcessItemResult(IndexEntryState.META, thumbprint, payloadResult);
            }
        }
    }

    /**
     * Seeks the cache writer to its own current position and then writes the cache reference
     * position. It then records the payload references under itemId. Interruption and other I/O
     * errors become unchecked payload exceptions, so callers handle no checked exceptions.
     */
    private void writeHardLinkReference(
        final CacheEntryWriter cacheWriter,
        final MountPointPayloadWriter payloadWriter,
        final HardLinkValue refentry,
        final int itemId) {

        try {
            cacheWriter.seek(cacheWriter.getPosition());
            cacheWriter.writeReference(refentry.getCacheReferencePosition());
            payloadWriter.writeReferenceEntry(itemId, refentry.getPayloadReferences());
        } catch (InterruptedIOException ex) {
            throw new PayloadInterruptedException(ex);
        } catch (IOException ex) {
            throw new PayloadProduceException(ex);
        }
    }

    /**
     * Previous footprints of one chunk, read from the old cache entry. The first is required and
     * checked for null; the second is optional because readHash may find none.
     */
    private static class FootprintData {
        private final Hash first;
        private final Hash second;

        FootprintData(@Nonnull Hash fp1, Hash fp2) {
            this.first = Preconditions.checkNotNull(fp1);
            this.second = fp2;
        }

        Hash getFirst() {
            return first;
        }

        Optional<Hash> getSecond() {
            return Optional.ofNullable(second);
        }

        byte[] getFirstData() {
            return first.getData();
        }

        Optional<byte[]> getSecondData() {
            return getSecond().map(Hash::getData);
        }
    }

    /**
     * Result of reading an item's chunks: whether the stream ended with no bytes at all, the bytes
     * written to the payload, and the bytes read or skipped.
     */
    private static class ProcessItemChunkResult {
        private final boolean zeroLenProcessed;
        private final long lengthOfBytesWritten;
        private final long lengthOfBytesProcessed;

        ProcessItemChunkResult(boolean zeroLenProcessed,  long lengthOfBytesWritten,  long lengthOfBytesProcessed) {
            this.zeroLenProcessed = zeroLenProcessed;
            this.lengthOfBytesWritten = lengthOfBytesWritten;
            this.lengthOfBytesProcessed = lengthOfBytesProcessed;
        }

        /**
         * Starting value in processItem, so the error path reports a length of 0 when chunk
         * processing throws before it returns.
         */
        static final ProcessItemChunkResult UNPROCESSED = new ProcessItemChunkResult(false, 0, 0);
    }

    /**
     * Builds a helper tied to this item's path, item check and a new payload entry writer, runs
     * chunk processing, then decides the outcome. Cancellation throws; a platform stop gives
     * SERVER_ERROR; a stream with no bytes goes to processEmbeddedItem; otherwise post processing
     * picks the state. IOExceptions, including those wrapped by the chunk stream, become error
     * results that mark the entry corrupt. Interruptions are rethrown instead.
     */
    ProcessItemResult processItem(
        @Nonnull ScanItem currentItem,
        final int itemId,
        @Nonnull final ItemDataStream itemStream,
        @Nonnull final Progress progress,
        @Nonnull final ItemPatchDetail patchDetail,
        @Nonnull final OptionalInt baseItemId,
        @Nullable final CacheEntryReader origCacheEntryReader,
        @Nonnull final CacheEntryWriter cacheWriter,
        final HardLinkTracker hardLinkTracker,
        final MissingEntry missingEntry,
        final IndexItemCommonEntry item) {

        // Captures the enclosing method's parameters for the nested chunk logic. Its fields are
        // set once when it is built, so the entry writer is created before any data is read.
        class ProcessItemHelper {
            private final TreePath itemPath = currentItem.getPath();
            private final ItemCheck itemCheck = vssComponentCheck.getItemCheck(itemPath);
            private final MountPointPayloadEntryWriter entryWriter = payloadWriter.createEntryWriter(
                baseItemId, missingEntry);

            /**
             * Evaluated on every call, so a stop id set while reading takes effect at the next
             * chunk boundary.
             */
            private boolean isProcessingStopRequestedByPlatform() {
                return stopItemId.get() == itemId;
            }

            private MountPointPayloadEntryWriter getEntryWriter() {
                return entryWriter;
            }

            /**
             * Builds the thumbprint from the data digest and chooses one of three outcomes. If the
             * item is not missing from the primary store and its thumbprint matches the index item
             * but not the previous patch, the entry is marked unchanged and ADDED or CHANGED is
             * reported. If it matches the previous patch, the entry is marked unchanged and META
             * is reported. Otherwise the entry end is written and its bytes count toward the patch
             * size.
             */
            private ProcessItemResult doItemPostProcessing(
                final ProcessItemChunkResult chunkProcessingResult)
                throws MissingItemModifiedException {

                long patchSize = chunkProcessingResult.lengthOfBytesWritten;
                final long dataLength = chunkProcessingResult.lengthOfBytesProcessed;

                // The digest covers the per-chunk footprints, not the raw bytes, and
                // MessageDigest.digest also resets dataDigest for the next item.
                final Thumbprint thumbprint = new Thumbprint(
                    dataLength, Hash.compound(dataDigest.digest(), 32768));

                final long totalSizeBefore = patchDetail.getPreviousThumbprint().getSize();

                // Example: previous patch thumbprint A, index item thumbprint B, newly computed B;
                // this branch marks the entry unchanged, so no entry end is written, yet the state
                // still moves to CHANGED.
                if (!missingEntry.isMissingFromPrimary()
                    && !patchDetail.getPreviousThumbprint().equals(thumbprint)
                    && thumbprint.equals(item.getThumbprint())) {
                    entryWriter.entryUnchanged(itemId, thumbprint, hardLinkTracker);

                    final PayloadResult payloadResult = PayloadResult.success(
                        itemPath, patchDetail.getNormalMode(),
                        totalSizeBefore, dataLength, patchSize, thumbprint);

                    return new ProcessItemResult(
                        (patchDetail.getNormalMode() == PatchMode.ADDED_NEW)
                            ? IndexEntryState.ADDED
                            : IndexEntryState.CHANGED,
                        thumbprint, payloadResult);
                } else if (!missingEntry.isMissingFromPrimary()
                    && patchDetail.getPreviousThumbprint().equals(thumbprint)) {
                    entryWriter.entryUnchanged(itemId, thumbprint, hardLinkTracker);

                    final PayloadResult payloadResult = PayloadResult.metadataPatched(
                        itemPath, 0, currentItem.getSize(), currentItem.getSize());

                    return new ProcessItemResult(IndexEntryState.META, thumbprint, payloadResult);
                } else {
                    // The bytes from writeEntryEnd are added to the bytes the chunk writers
                    // already reported.
                    patchSize += entryWriter.writeEntryEnd(itemId, thumbprint, hardLinkTracker);

                    final PayloadResult payloadResult = PayloadResult.success(
                        itemPath, patchDetail.getNormalMode(),
                        totalSizeBefore, dataLength, patchSize, thumbprint);

                    return new ProcessItemResult(
                        (patchDetail.getNormalMode() == PatchMode.ADDED_NEW)
                            ? IndexEntryState.ADDED
                            : IndexEntryState.CHANGED,
                        thumbprint, payloadResult);
                }
            }

            /**
             * Used when the stop id matches. The entry is closed as stopped, and the cache is
             * rewritten from the previous entry instead of keeping the footprints just produced. A
             * SERVER_ERROR result keeps the previous thumbprint and reports the bytes read or
             * skipped before stopping.
             */
            private ProcessItemResult processStoppedItem(
                final ProcessItemChunkResult chunkProcessingResult) {
                entryWriter.entryStopped(itemId);
                persistPreviousCacheEntry(origCacheEntryReader, cacheWriter);

                PatchMode patchMode = patchDetail.getNormalMode();

                // The message is filled with the mode's text and the item path joined with the
                // platform's file separator.
                String message = MessageFormat.format(
                    stringResource.getString("failed.to.0.1.due.to.an.error.on.the.storage.platform"),
                    patchMode.getMessageText(),
                    itemPath.getFullPath(Joiner.on(File.separatorChar)));

                PatchProcessException ex = new PatchProcessException(message);
                PayloadResult result = PayloadResult.error(
                    itemPath, patchMode, chunkProcessingResult.lengthOfBytesProcessed, ex);

                return new ProcessItemResult(
                    IndexEntryState.SERVER_ERROR, patchDetail.getPreviousThumbprint(), result);
            }

            /**
             * Returns a real changed set only when the supplier enables tracking for this item and
             * itemSupportsChangeTracking agrees; the supplier is asked first. In every other case
             * ALL_ITEMS_CHANGED is returned. The previous size is passed to the supplier.
             */
            private ItemChunkChangedSet makeChangedSet(final long previousSize) throws IOException {

                if (itemChunkChangedSetSupplier.changeTrackingEnabled(currentItem)
                    && itemSupportsChangeTracking()) {

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(
                            "CBT enabled for item {}", currentItem.getPath().toJavaPath());
                    }
                    return itemChunkChangedSetSupplier.getChangedSet(previousSize, currentItem);
                }
                return ItemChunkChangedSet.ALL_ITEMS_CHANGED;
            }

            /**
             * A skipped chunk is never read. Tracking is therefore refused when an item check
             * needs every byte, when the entry writer needs chunk data even for unchanged entries,
             * or when the stream cannot skip.
             */
            private boolean itemSupportsChangeTracking() {
                if (!ItemCheck.EMPTY.equals(itemCheck)) {
                    logChangeTrackingDisabledForItem("ItemCheck required");
                    return false;
                }
                if (entryWriter.writeRequiresChunkForUnchangedEntries()) {
                    logChangeTrackingDisabledForItem("Unsupported entryWriter");
                    return false;
                }
                if (!itemStream.supportsSkipping()) {
                    logChangeTrackingDisabledForItem("Unsupported itemStream");
                    return false;
                }
                return true;
            }

            private void logChangeTrackingDisabledForItem(final String reason) {
                LOGGER.debug("CBT disabled for item {}: {}", itemPath, reason);
            }

            /**
             * Reads data from the given itemStream and writes changes to the payload and
             * cache. Reads chunks until EOF, a stop is requested by the platform or the
             * cancellationToken is cancelled
             *
             * @return the number of bytes processed and written
             * @throws IOException if an I/O error occurs
             */
            private ProcessItemChunkResult processChunks() throws IOException {
                // an item previously reported as server error is started without a base thumbprint
                final Thumbprint previousPatchThumbprint = (item.getState() == IndexEntryState.SERVER_ERROR)
                    ? Thumbprint.NONE
                    : patchDetail.getPreviousThumbprint();

                // Write initial entry start to payload
                entryWriter.writeEntryStart(itemId, previousPatchThumbprint);

                // Reset the digest used to compute the data print
                dataDigest.reset();

                // Turns the stream into a lazy sequence of chunks. Each pull uses the previous
                // footprints and the changed set to decide whether to read or skip. It then
                // returns a writer that records the footprints, sends payload data and feeds the
                // digest.
                class ItemChunkProcessor {

                    /**
                     * Answers, per chunk index, whether that chunk changed since the previous
                     * backup.
                     */
                    private final ItemChunkChangedSet changedSet;

                    /**
                     * Per-stream counters. totalBytesRead includes both read and skipped bytes,
                     * totalBytesProcessed is copied from it after each chunk's writer runs, and
                     * totalBytesWritten sums the entry writer's return values.
                     */
                    class State {
                        boolean eofDataRead = false;
                        int chunkReadIndex = 0;
                        /**
                         * Byte count of the current chunk; next() sets it, and BlockLength and the
                         * chunk writers read it afterwards.
                         */
                        int lastBytesRead = 0;

                        long totalBytesRead = 0;
                        long totalBytesProcessed = 0;
                        long totalBytesWritten = 0;
                    }

                    /**
                     * Assigned in createChunkStream, so hasNext, next and the writers work only
                     * after the stream has been created.
                     */
                    private State state;

                    ItemChunkProcessor(ItemChunkChangedSet changedSet) {
                        this.changedSet = changedSet;
                    }

                    /**
                     * Requires a previous cache reader. Each call takes the next footprint in
                     * sequence, and a null result becomes an empty Optional.
                     */
                    private Optional<Hash> readHash(final byte[] footprintBuf) {
                        final byte[] result = Preconditions.checkNotNull(origCacheEntryReader).readFootprint(footprintBuf);
                        return Optional.ofNullable(result).map(Hash::md5);
                    }

                    /**
                     * Wraps hasNext and next in a non-splittable, sequential spliterator with no
                     * size estimate and no characteristics. Chunks are therefore produced in
                     * order, one at a time, and each passes through map and forEach before the
                     * next read reuses the buffer.
                     */
                    private Stream<ItemChunk> createChunkStream() {
                        state = new State();
                        return StreamSupport.stream(
                            new Spliterator<ItemChunk>() {
                                @Override
                                public boolean tryAdvance(Consumer<? super ItemChunk> action) {
                                    final boolean allowAdvance = hasNext();
                                    if (allowAdvance) {
                                        action.accept(next());
                                    }
                                    return allowAdvance;
                                }

                                @Override
                                public Spliterator<ItemChunk> trySplit() {
                                    return null;
                                }

                                @Override
                                public long estimateSize() {
                                    return 0;
                                }

                                @Override
                                public int characteristics() {
                                    return 0;
                                }
                            },
                            false);
                    }

                    /**
                     * Ends after the EOF chunk, or as soon as a platform stop or cancellation is
                     * seen; processItem then checks which of these happened.
                     */
                    private boolean hasNext() {
                        boolean abortProcess = isEofDataRead() || itemProcessingStopped();
                        return ! abortProcess;
                    }

                    private boolean itemProcessingStopped() {
                        return isProcessingStopRequestedByPlatform() || cancellationToken.isCancelled();
                    }

                    private boolean isEofDataRead() {
                        return state.eofDataRead;
                    }

                    /**
                     * Two previous footprints are read for every chunk, even one that is then read
                     * from the stream, so the old cache entry advances in step with the chunk
                     * index. A chunk is changed when no previous footprint exists or the changed
                     * set says so. A read or skip of 0 or less marks EOF and gives a no-op chunk.
                     */
                    private ItemChunk next() {
                        try {
                            // True if previous footprint data exists,
                            // then the item did exist in a previous backup
                            final Optional<FootprintData> footPrints = getPreviousFootprints();
                            final boolean previousFootprintAbsent = ! footPrints.isPresent();
                            // Example: chunk 3 with previous footprints and hasChanged(3) false is
                            // skipped; the same chunk with no previous cache reader is always
                            // read.
                            final boolean chunkChanged = previousFootprintAbsent || changeMapIndicatesChange();

                            // Check the change status of the chunk
                            // Skip the stream if chunk is unchanged, else read chunk
                            state.lastBytesRead = chunkChanged ? readChunk(itemStream, progress) : skipChunk(itemStream, progress);

                            state.totalBytesRead += state.lastBytesRead;
                            // Any count of 0 or less ends the stream, so the last element produced
                            // is always the no-op EOF chunk.
                            state.eofDataRead = state.lastBytesRead <= 0;

                            // Can't skip unchanged chunk without previousFootprints, so detect and log that condition
                            logChangeDueToPreviousFootprintAbsence(previousFootprintAbsent);

                            // Incremented after the change check and the log call, so both see the
                            // index of the chunk being handled.
                            state.chunkReadIndex++;

                            // footPrints.get() always has a value here, because chunkChanged is
                            // false only when previous footprints were found.
                            return state.eofDataRead ? emptyChunk() : chunkChanged
                                ? changedItemChunk(getBlockLength(), footPrints)
                                : unchangedItemChunk(getBlockLength(), footPrints.get());

                        } catch (IOException ex) { // wrap checked exception
                            // Wrapped as unchecked so it can leave the Spliterator; the inner
                            // processChunks handles it on the way out.
                            throw ExceptionUtils.pack(ex);
                        }
                    }

                    void logChangeDueToPreviousFootprintAbsence(final boolean previousFootprintAbsent) {
                        if (LOGGER.isDebugEnabled() && previousFootprintAbsent && ! state.eofDataRead) {
                            LOGGER.trace(
                                "CBT: No previous footprint. Chunk {} marked as changed",
                                state.chunkReadIndex
                            );
                        }
                    }

                    /**
                     * A chunk has previous data only when its first footprint is found; the second
                     * may be absent. Both reads happen whenever a previous reader exists.
                     */
                    private Optional<FootprintData> getPreviousFootprints() {

                        if (origCacheEntryReader != null) { // cache was captured
                            final Hash hash1 = readHash(footprintBuf1).orElse(null);
                            final Hash hash2 = readHash(footprintBuf2).orElse(null);
                            if (hash1 != null) { // previous footprint data was found
                                return Optional.of(new FootprintData(hash1, hash2));
                            }
                        }

                        return Optional.empty();
                    }

                    /**
                     * Footprint of one block of the shared buffer. Example: a 42768-byte chunk
                     * gets one footprint at offset 0 over 32768 bytes and one at offset 32768 over
                     * 10000 bytes.
                     */
                    private Hash createFootPrint(int offset, int blockLen) {
                        cacheDigest.reset();
                        cacheDigest.update(chunk.array(), offset, blockLen);
                        return Hash.md5(cacheDigest.digest());
                    }

                    /**
                     * A writer that does nothing, returned for the EOF read so that forEach still
                     * receives an element.
                     */
                    private ItemChunk emptyChunk() {
                        return  () -> () -> { /*no-op*/ };
                    }

                    /**
                     * Splits the current chunk at 32768 bytes: 50000 bytes give blocks of 32768
                     * and 17232, and 20000 bytes give 20000 and 0. A second footprint therefore
                     * exists only for chunks longer than 32768 bytes.
                     */
                    class BlockLength {
                        final int block1;
                        final int block2;

                        BlockLength() {
                            block1 = Math.min(state.lastBytesRead, 32768);
                            block2 = Math.max(state.lastBytesRead - 32768, 0);
                        }
                    }

                    private BlockLength getBlockLength() {
                        return new BlockLength();
                    }

                    /**
                     * Uses the chunk index before next() increments it.
                     */
                    private boolean changeMapIndicatesChange() {
                        return changedSet.hasChanged(state.chunkReadIndex);
                    }

                    /**
                     * No data is sent. The previous footprints are copied into the new cache entry
                     * and given to the entry writer with a null buffer and the chunk's byte count.
                     * The same old footprint bytes feed the data digest. The buffer holds stale
                     * content after a skip, which is why no buffer is passed.
                     */
                    private ItemChunk unchangedItemChunk(
                        final BlockLength blockLength,
                        final FootprintData previousFootprints) {
                        return  () -> () -> {
                            final ByteBuffer nullChunk = null; // no data for unchanged chunk
                            final Hash footprint1 = previousFootprints.getFirst();
                            writeFootprint(footprint1);
                            final Hash footprint2 = previousFootprints.getSecond().orElse(null);
                            Optional.ofNullable(footprint2).ifPresent(this::writeFootprint);
                            final byte[] footprint1Data = previousFootprints.getFirstData();
                            final byte[] footprint2Data = previousFootprints.getSecondData().orElse(null);
                            state.totalBytesWritten += entryWriter.writeEntryData(
                                state.lastBytesRead, nullChunk, blockLength.block1, footprint1, blockLength.block2, footprint2,
                                footprint1Data, footprint2Data);
                            // If the chunk is unchanged, all bytes are considered processed (skipped)
                            state.totalBytesProcessed = state.totalBytesRead;
                            // Dataprint for unchanged chunk is also unchanged, so need to use previous footprints
                            dataDigest.update(footprint1Data);
                            if (footprint2Data != null) {
                                dataDigest.update(footprint2Data);
                            }
                        };
                    }

                    /**
                     * Wraps the cache writer's IOException as unchecked so it can be thrown from
                     * inside the ItemChunk.Writer lambda.
                     */
                    private void writeFootprint(final Hash footprint) {
                        try {
                            cacheWriter.writeFootprint(footprint);
                        } catch (IOException ex) { // wrap checked exception
                            throw ExceptionUtils.pack(ex);
                        }
                    }

                    /**
                     * Computes new footprints from the buffer, writes them to the cache and runs
                     * the item check over the bytes. It then passes the data, the new footprints
                     * and any previous footprints to the entry writer. The new footprints, not the
                     * old ones, feed the data digest.
                     */
                    private ItemChunk changedItemChunk(
                        final BlockLength blockLengths,
                        final Optional<FootprintData> previousFootprints
                    ) {
                        return  () -> () -> {
                            final Hash footprint1 = createFootPrint(0, blockLengths.block1);
                            writeFootprint(footprint1);
                            // Example: a 20000-byte chunk has block2 of 0, so only footprint1 is
                            // written and digested.
                            final Hash footprint2 = blockLengths.block2 > 0
                                ? createFootPrint(32768, blockLengths.block2)
                                : null;
                            Optional.ofNullable(footprint2).ifPresent(this::writeFootprint);
                            itemCheck.check(chunk.array(), 0, state.lastBytesRead);
                            state.totalBytesWritten +=
                                entryWriter.writeEntryData(
                                    state.lastBytesRead, chunk, blockLengths.block1, footprint1, blockLengths.block2,
                                    footprint2, previousFootprints.map(FootprintData::getFirstData).orElse(null),
                                    previousFootprints.flatMap(FootprintData::getSecondData).orElse(null));

                            state.totalBytesProcessed = state.totalBytesRead;
                            dataDigest.update(footprint1.getData());
                            if (footprint2 != null) {
                                dataDigest.update(footprint2.getData());
                            }

                        };
                    }

                    /**
                     * Drives the stream to the end. zeroLenProcessed is true only when EOF was
                     * reached with no bytes read, so a stop or cancellation before the first read
                     * leaves it false. Runtime exceptions are passed to ExceptionUtils for
                     * InterruptedIOException and IOException causes before being rethrown.
                     */
                    private ProcessItemChunkResult processChunks()
                        throws IOException {
                        try {
                            createChunkStream().map(ItemChunk::createWriter).forEach(ItemChunk.Writer::write );
                            final boolean zeroLenProcessed = isEofDataRead() && state.totalBytesRead == 0;
                            return new ProcessItemChunkResult(zeroLenProcessed, state.totalBytesWritten, state.totalBytesProcessed);
                        } catch (RuntimeException ex) {
                            ExceptionUtils.throwCauseIfInstanceOf(ex, InterruptedIOException.class);
                            ExceptionUtils.throwCauseIfInstanceOf(ex, IOException.class);
                            throw ex;
                        }
                    }
                } // end of ItemChunkProcessor class

                // Built with the previous thumbprint's size, after the entry start has been
                // written and the digest has been reset.
                final ItemChunkProcessor chunkProcessor =
                    new ItemChunkProcessor(makeChangedSet(patchDetail.getPreviousThumbprint().getSize()));

                return chunkProcessor.processChunks();
            }
        }

        // Built outside the try so that the catch block can reach its entry writer and mark the
        // entry corrupt.
        ProcessItemHelper processItemHelper = new ProcessItemHelper();
        // Stays UNPROCESSED when processChunks throws, because the assignment below never
        // completes; error results then report 0 bytes.
        ProcessItemChunkResult chunkProcessingResult = ProcessItemChunkResult.UNPROCESSED;
        try (Tracker ignored = performanceService.track("processing item")) {

            chunkProcessingResult = processItemHelper.processChunks();

            // After data stream ends (chunk processing complete),
            // Handle cancel or stop conditions

            if (cancellationToken.isCancelled()) {
                // Cancelled by user, throw BackupCancelledException to stop everything
                throw new BackupCancelledException(stringResource, cancellationToken);
            }

            // Checked after cancellation, so a cancelled run throws even if a stop was also
            // requested.
            if (processItemHelper.isProcessingStopRequestedByPlatform()) {
                // Stopped by platform, return failure and make sure cache is persisted
                return processItemHelper.processStoppedItem(chunkProcessingResult);
            }

            // Handle processing of an embedded or zero length item
            if (chunkProcessingResult.zeroLenProcessed) {
                // An item whose stream gave no bytes gets the embedded result instead of post
                // processing.
                return processEmbeddedItem(currentItem, patchDetail);
            }

            // Do post process actions and return final item result
            return processItemHelper.doItemPostProcessing(chunkProcessingResult);
        } catch (Exception e) {
            // Handle any exceptions, providing we have access to processItemHelper
            Throwable unpacked = ExceptionUtils.unpack(e);
            // Exceptions are unpacked first because chunk I/O errors arrive wrapped in runtime
            // exceptions.
            if (unpacked instanceof IOException) {
                if (unpacked instanceof InterruptedIOException) {
                    throw new PayloadInterruptedException((InterruptedIOException) unpacked);
                }
                // The entry writer is passed so the partly written entry is marked corrupt, and
                // the previous cache entry is restored.
                return processError(currentItem, itemId, patchDetail,
                    cacheWriter, origCacheEntryReader,
                    processItemHelper.getEntryWriter(), (Exception) unpacked, chunkProcessingResult.lengthOfBytesProcessed
                );
            }
            // Runtime exceptions without an I/O cause propagate unchanged; any other checked
            // exception is packed before being thrown.
            ExceptionUtils.throwIfInstanceOf(e, RuntimeException.class);
            throw ExceptionUtils.pack(e);
        }
    }

    /**
     * Takes the mode and previous thumbprint from the patch detail and delegates.
     */
    ProcessItemResult processError(
        @Nonnull ScanItem currentItem,
        final int itemId,
        @Nonnull final ItemPatchDetail patchDetail,
        @Nonnull final CacheEntryWriter cacheWriter,
        @Nullable final CacheEntryReader origCacheEntryReader,
        @Nullable final MountPointPayloadEntryWriter entryWriter,
        @Nonnull final Exception ex,
        final long dataLength) {

        return processError(
            currentItem, itemId, patchDetail.getNormalMode(), patchDetail.getPreviousThumbprint(),
            cacheWriter, origCacheEntryReader, entryWriter, ex, dataLength);
    }

    /**
     * Marks the entry corrupt when a writer exists, then restores the cache from the previous
     * entry or reverts it. The error result keeps the previous thumbprint and reports dataLength
     * bytes. The state follows the mode through getErrorState.
     */
    private ProcessItemResult processError(
        @Nonnull ScanItem currentItem,
        final int itemId,
        @Nonnull final PatchMode patchMode,
        @Nonnull final Thumbprint previousThumbprint,
        @Nonnull final CacheEntryWriter cacheWriter,
        @Nullable final CacheEntryReader origCacheEntryReader,
        @Nullable final MountPointPayloadEntryWriter entryWriter,
        @Nonnull final Exception ex,
        final long dataLength) {

        try (Tracker ignored = performanceService.track("processing error")) {
            if (entryWriter != null) {
                entryWriter.entryCorrupt(itemId);
            }

            persistPreviousCacheEntry(origCacheEntryReader, cacheWriter);

            PatchProcessException pex = new PatchProcessException(ItemProcessorFormatter.formatProcessError(
                stringResource, currentItem, patchMode, ex), ex);

            pex.addSuppressed(ex);

            PayloadResult result = PayloadResult.error(currentItem.getPath(), patchMode, dataLength, pex);

            return new ProcessItemResult(getErrorState(patchMode), previousThumbprint, result);
        }
    }

    /**
     * ADDED_NEW maps to ADDED_PROCESS_ERROR; every other mode maps to CHANGED_PROCESS_ERROR.
     */
    private IndexEntryState getErrorState(PatchMode patchMode) {
        if (patchMode == PatchMode.ADDED_NEW) {
            return IndexEntryState.ADDED_PROCESS_ERROR;
        }

        return IndexEntryState.CHANGED_PROCESS_ERROR;
    }

    /**
     * Fills the shared buffer and leaves position 0 with the limit equal to the returned count,
     * whatever position the stream left. Progress grows by the same count.
     */
    private int readChunk(@Nonnull final ItemDataStream itemStream, @Nonnull final Progress progress)
        throws IOException {
        chunk.clear();
        final int chunkLen = itemStream.read(chunk);
        chunk.flip(); // make ready for read, set limit to written bytes
        chunk.limit(chunkLen);

        progress.add(chunkLen);

        return chunkLen;
    }

    /**
     * Skips up to the buffer's capacity of 65536 bytes without reading. The limit is set to the
     * skipped count, but the buffer's content is left over from an earlier read.
     */
    private int skipChunk(final ItemDataStream itemStream, final Progress progress) throws IOException {
        chunk.clear();
        final int chunkLen = itemStream.skip(chunk.array().length);
        chunk.flip(); // make ready for read, set limit to skipped bytes
        chunk.limit(chunkLen);

        progress.add(chunkLen);

        return chunkLen;
    }

    /**
     * With a previous reader, both are restarted and every previous footprint is copied into the
     * writer until the reader returns null. Without one, the writer is reverted. Interruption
     * becomes PayloadInterruptedException and other I/O errors become PayloadProduceException.
     */
    private void persistPreviousCacheEntry(
        @Nullable final CacheEntryReader origCacheEntryReader,
        @Nonnull final CacheEntryWriter cacheWriter) {
        try {
            if (origCacheEntryReader != null) {
                // A separate 16-byte buffer, distinct from footprintBuf1 and footprintBuf2.
                final byte[] hashData = new byte[16];

                origCacheEntryReader.reset();
                cacheWriter.restart();
                while (origCacheEntryReader.readFootprint(hashData) != null) {
                    cacheWriter.writeFootprint(Hash.md5(hashData));
                }
            } else {
                cacheWriter.revert();
            }
        } catch (InterruptedIOException ex) {
            throw new PayloadInterruptedException(ex);
        } catch (IOException ex) {
            throw new PayloadProduceException(ex);
        }
    }

    /**
     * Two-step shape used by the chunk stream: next() fixes the chunk's lengths and footprints,
     * createWriter returns the action, and forEach runs it.
     */
    private interface ItemChunk {
        Writer createWriter();

        interface Writer {
            void write();
        }
    }
}
