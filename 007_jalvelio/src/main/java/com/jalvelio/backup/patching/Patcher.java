/*
 * Backs up one scanned item per call and writes one index entry for it. Each call checks for
 * cancellation, opens a cache entry writer for the item id, and hands the work to a per-call
 * ItemPatcher. The ItemPatcher reads the item's hard link, meta streams and data streams from an
 * input that the caller supplies or that is opened from the mount. It delegates content handling
 * to the ItemProcessor. I/O failures while reading become error results through processError,
 * while interrupted I/O and failed index writes surface as payload exceptions.
 */
package com.jalvelio.backup.patching;

import com.jalvelio.backup.BackupCancelledException;
import com.jalvelio.backup.MissingEntry;
import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.backup.PayloadProduceException;
import com.jalvelio.backup.PayloadResult;
import com.jalvelio.backup.payload.PatchProgress;
import com.jalvelio.cache.CacheEntryReader;
import com.jalvelio.cache.CacheEntryWriter;
import com.jalvelio.cache.CacheWriter;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.scan.HardLink;
import com.jalvelio.scan.ItemDataInput;
import com.jalvelio.scan.ItemDataStream;
import com.jalvelio.scan.ItemInput;
import com.jalvelio.scan.ItemMetaStream;
import com.jalvelio.scan.ItemStream;
import com.jalvelio.scan.MetaResult;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.Stub;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * One Patcher holds the collaborators shared by many patch calls; per-item state lives in a fresh
 * ItemPatcher built for each call.
 */
public class Patcher {

    private final ItemProcessor processor;

    private final ExtraDataKeyFilter extraDataKeyFilter;

    /**
     * Shared across items: consulted when an item reports a hard link, and filled through the
     * tracker's commit after a full processItem run.
     */
    private final HardLinkRegistry hardLinkRegistry;

    private final CacheWriter cacheWriter;

    private final MountInput mountInput;

    /**
     * Polled before the cache entry is created, before and between streams, and once more before
     * the index entry is written.
     */
    private final CancellationToken cancellationToken;

    private final StringResource strRes;


    public Patcher(
            ItemProcessor processor,
            CacheWriter cacheWriter,
            MountInput mountInput,
            StringResource strRes,
            CancellationToken cancellationToken,
            HardLinkRegistry hardLinkRegistry,
            ExtraDataKeyFilter extraDataKeyFilter) {
        this.cacheWriter = cacheWriter;
        this.mountInput = mountInput;
        this.strRes = strRes;
        this.cancellationToken = cancellationToken;
        this.hardLinkRegistry = hardLinkRegistry;
        this.processor = processor;
        this.extraDataKeyFilter = extraDataKeyFilter;
    }

    /**
     * Writes the item from the given input, without a previous item or cached data.
     */
    public PayloadResult copy(
            ScanItem scanItem,
            IndexOutput indexWriter,
            ItemInput itemInput,
            int currentItemId,
            Progress progress,
            IndexItemCommonEntry currentItem) {
        // Supplying itemInput means nothing is opened from the mount; the null previous item makes
        // later steps take their empty forms, such as an empty previous id and error metadata
        // taken from the scan item.
        return patch(
                indexWriter,
                scanItem,
                currentItemId,
                progress,
                itemInput,
                null, // previousItem
                null, // cacheEntryReader
                MissingEntry.ALL_PRESENT,
                currentItem);
    }

    /**
     * Patches the item against the previous item, opening its input from the mount.
     */
    public PayloadResult patch(
            IndexOutput indexWriter,
            ScanItem scanItem,
            int currentItemId,
            PatchProgress progress,
            IndexItemCommonEntry previousItem,
            CacheEntryReader cacheEntryReader,
            MissingEntry missingEntry,
            IndexItemCommonEntry currentItem) {
        // A null itemInput is what makes ItemPatcher.patch open the item through
        // mountInput.openItem.
        return patch(
                indexWriter,
                scanItem,
                currentItemId,
                progress,
                null,
                previousItem,
                cacheEntryReader,
                missingEntry,
                currentItem);
    }

    /**
     * Both public entry points end here. IOExceptions from creating or closing the cache entry
     * writer become PayloadProduceException, and InterruptedIOException becomes
     * PayloadInterruptedException.
     */
    public PayloadResult patch(
            IndexOutput indexWriter,
            ScanItem scanItem,
            int currentItemId,
            Progress progress,
            ItemInput itemInput,
            IndexItemCommonEntry previousItem,
            CacheEntryReader cacheEntryReader,
            MissingEntry missingEntry,
            IndexItemCommonEntry currentItem) {
        try {
            // Checked before the cache entry writer is created, so a cancelled backup opens no
            // cache entry for this item.
            if (cancellationToken.isCancelled()) {
                throw new BackupCancelledException(strRes, cancellationToken);
            }
            // The writer is closed only after helper.patch returns, so the index entry is already
            // written when closing runs; a close failure still surfaces as
            // PayloadProduceException.
            try (CacheEntryWriter cacheEntryWriter =
                    cacheWriter.createEntryWriter(currentItemId, HashType.MD5, 32 * 1024)) {
                ItemPatcher helper =
                        new ItemPatcher(
                                scanItem,
                                currentItemId,
                                progress,
                                itemInput,
                                previousItem,
                                cacheEntryReader,
                                indexWriter,
                                cacheEntryWriter,
                                missingEntry,
                                currentItem);
                return helper.patch();
            }
        } catch (InterruptedIOException ioe) {
            throw new PayloadInterruptedException(ioe);
        } catch (IOException e) {
            throw new PayloadProduceException(e);
        }
    }

    /**
     * Bundles the arguments of one patch call so the helper methods share them without passing
     * them along; it is built once per call and then discarded.
     */
    private class ItemPatcher {

        private ScanItem scanItem;
        private int currentItemId;
        private Progress progress;
        @Nullable private final ItemInput itemInput;
        @Nullable private final IndexItemCommonEntry previousItem;
        @Nullable private final CacheEntryReader cacheEntryReader;
        private final IndexOutput indexWriter;
        private final CacheEntryWriter cacheEntryWriter;
        private final MissingEntry missingEntry;
        private final IndexItemCommonEntry currentItem;

        ItemPatcher(
                ScanItem item,
                int currentItemId,
                Progress progress,
                @Nullable ItemInput itemInput,
                @Nullable IndexItemCommonEntry previousItem,
                @Nullable CacheEntryReader cacheEntryReader,
                IndexOutput indexWriter,
                CacheEntryWriter cacheEntryWriter,
                MissingEntry missingEntry,
                IndexItemCommonEntry currentItem) {
            this.scanItem = item;
            this.currentItemId = currentItemId;
            this.progress = progress;
            this.itemInput = itemInput;
            this.previousItem = previousItem;
            this.cacheEntryReader = cacheEntryReader;
            this.indexWriter = indexWriter;
            this.cacheEntryWriter = cacheEntryWriter;
            this.missingEntry = missingEntry;
            this.currentItem = currentItem;
        }

        /**
         * Computes the patch detail from the previous item and cache reader once, then opens or
         * reuses the input and runs patchItem. The input is cast to ItemDataInput, so any other
         * ItemInput type fails with a ClassCastException.
         */
        public PayloadResult patch() {
            ItemPatchDetail patchDetail =
                    ItemPatchDetail.calculatePatchDetail(previousItem, cacheEntryReader);
            // Kept outside the try so the catch can tell a failure while closing the input, after
            // the item was written, from a failure while opening it.
            PayloadResult patched = null;
            try (ItemDataInput input =
                    (ItemDataInput) (itemInput != null ? itemInput : mountInput.openItem(scanItem))) {
                patched = patchItem(patchDetail, input);
                return patched;
            } catch (InterruptedIOException ioe) {
                throw new PayloadInterruptedException(ioe);
            } catch (IOException e) {
                // The item was already written; only closing the input failed.
                if (patched != null) {
                    return patched;
                }
                // The input could not be opened, so no streams were read; metadata falls back to
                // the previous item when there is one, otherwise to the scan item.
                ExtraMap extra;
                if (previousItem != null) {
                    extra = previousItem.getExtra();
                } else {
                    extra = scanItem.getExtra();
                }
                ProcessItemResult result =
                        processor.processError(
                                scanItem,
                                currentItemId,
                                patchDetail,
                                cacheEntryWriter,
                                cacheEntryReader,
                                null,
                                e,
                                0);
                // An index entry is still written for an item that could not be opened, carrying
                // the error result's state and thumbprint.
                writeItem(result, extra);
                return result.getPayloadResult();
            }
        }

        /**
         * Reads the hard link, then every stream, and lets the data streams choose how the content
         * is processed. If no data stream appears, a stub or an embedded item is processed after
         * the loop. Meta failures then upgrade the state, the extra map is passed through the
         * stub's prepareForBackup when there is a stub, and the entry is written.
         */
        private PayloadResult patchItem(ItemPatchDetail patchDetail, ItemDataInput input) {
            ExtraMap extra = scanItem.getExtra();
            ProcessItemResult result = null;
            boolean metaErrorDetected = false;
            int metaErrorCount = 0;
            // Read once before any stream, because the stub decides the branch both inside the
            // loop and after it.
            Optional<? extends Stub> stubInfoOptional = input.getStub();
            try {
                Optional<HardLink> hardLinkOptional = input.readHardLink();
                if (hardLinkOptional.isPresent()) {
                    // The hard link is applied before any meta stream is merged, so meta data is
                    // put on top of the link's extras.
                    extra = hardLinkOptional.get().applyTo(extra);
                }
                checkForCancellation();
                Optional<ItemStream> streamOptional;
                // Streams are read until readStream is empty, and try-with-resources closes each
                // one before the next is requested.
                while ((streamOptional = input.readStream()).isPresent()) {
                    checkForCancellation();
                    try (ItemStream stream = streamOptional.get()) {
                        if (stream.isMeta()) {
                            // The meta stream is applied to a fresh empty map so the filter judges
                            // only this stream's keys; rejected streams add neither extras nor
                            // failure counts.
                            ExtraMap inputExtraMap = ExtraMap.empty();
                            ItemMetaStream metaStream = (ItemMetaStream) stream;
                            MetaResult metaResult = metaStream.applyTo(inputExtraMap);
                            if (extraDataKeyFilter.accept(metaResult.getExtraMap())) {
                                metaErrorDetected |= metaResult.isFailureDetected();
                                metaErrorCount += metaResult.getFailureCount();
                                extra = extra.putAll(metaResult.getExtraMap());
                            }
                        } else {
                            ItemDataStream data = (ItemDataStream) stream;
                            // Order of precedence: a stub wins, then a hard link already in the
                            // registry, then full processing. With several data streams, result
                            // keeps only the last one's outcome.
                            if (stubInfoOptional.isPresent()) {
                                result =
                                        processor.processStub(
                                                scanItem,
                                                currentItemId,
                                                stubInfoOptional.get(),
                                                patchDetail,
                                                patchDetail.getNormalMode(),
                                                patchDetail.getPreviousThumbprint().getSize(),
                                                cacheEntryReader,
                                                cacheEntryWriter);
                            } else if (hardLinkOptional.isPresent()
                                    && hardLinkRegistry.has(hardLinkOptional.get())) {
                                HardLinkValue hardLinkValue =
                                        hardLinkRegistry.get(hardLinkOptional.get());
                                result =
                                        processor.processHardLink(
                                                scanItem,
                                                currentItemId,
                                                hardLinkValue,
                                                data,
                                                progress,
                                                patchDetail,
                                                cacheEntryWriter);
                            } else {
                                // First sighting of a hard link gets a tracker that can record it;
                                // items without a link get HardLinkTracker.NULL so the commit
                                // below needs no branch.
                                HardLinkTracker hardLinkTracker =
                                        hardLinkOptional.isPresent()
                                                ? new PatcherHardLinkTracker(hardLinkOptional.get())
                                                : HardLinkTracker.NULL;
                                result =
                                        processor.processItem(
                                                scanItem,
                                                currentItemId,
                                                data,
                                                progress,
                                                patchDetail,
                                                previousItem == null
                                                        ? OptionalInt.empty()
                                                        : OptionalInt.of(previousItem.getId()),
                                                cacheEntryReader,
                                                cacheEntryWriter,
                                                hardLinkTracker,
                                                missingEntry,
                                                currentItem);
                                // Runs after processItem so the registry receives this item's
                                // thumbprint and the cache writer's position after the content was
                                // written.
                                hardLinkTracker.commit(
                                        hardLinkRegistry,
                                        result.getThumbprint(),
                                        cacheEntryWriter.getPosition());
                            }
                        }
                    }
                }
                // A null result means no data stream was seen: stubs are processed in embedded
                // mode, and other items go through processEmbeddedItem with only the patch detail.
                if (result == null) {
                    if (stubInfoOptional.isPresent()) {
                        result =
                                processor.processStub(
                                        scanItem,
                                        currentItemId,
                                        stubInfoOptional.get(),
                                        patchDetail,
                                        patchDetail.getEmbeddedMode(),
                                        patchDetail.getPreviousThumbprint().getSize(),
                                        cacheEntryReader,
                                        cacheEntryWriter);
                    } else {
                        result = processor.processEmbeddedItem(scanItem, patchDetail);
                    }
                }
                // The content state is kept but marked as having a meta error, for example ADDED
                // becomes ADDED_META_ERROR; thumbprint and payload result are carried over.
                if (metaErrorDetected) {
                    IndexEntryState state = result.getState();
                    result =
                            new ProcessItemResult(
                                    state.changeTo(getMetaErrorState(state)),
                                    result.getThumbprint(),
                                    result.getPayloadResult());
                }
                // A cancellation during the last stream throws here, before writeItem, so no index
                // entry is written for the item.
                checkForCancellation();
            } catch (InterruptedIOException ioe) {
                throw new PayloadInterruptedException(ioe);
            } catch (IOException e) {
                // When a data stream was already processed, that result and the extras gathered so
                // far are kept despite the later read failure; otherwise an error result replaces
                // them and the extras restart from the previous item or the scan item.
                if (result == null) {
                    if (previousItem != null) {
                        extra = previousItem.getExtra();
                    } else {
                        extra = scanItem.getExtra();
                    }
                    result =
                            processor.processError(
                                    scanItem,
                                    currentItemId,
                                    patchDetail,
                                    cacheEntryWriter,
                                    cacheEntryReader,
                                    null,
                                    e,
                                    0);
                }
            }
            // Stub items rewrite the extra map for backup; all other items pass it through
            // unchanged.
            Function<ExtraMap, ExtraMap> prepareForBackup;
            if (stubInfoOptional.isPresent()) {
                Stub stub = stubInfoOptional.get();
                prepareForBackup = stub::prepareForBackup;
            } else {
                prepareForBackup = Function.identity();
            }
            writeItem(result, prepareForBackup.apply(extra));
            // The count covers failures in accepted meta streams read before any I/O failure, so
            // the error path also reports them.
            return result.getPayloadResult().metaErrorCount(metaErrorCount);
        }

        /**
         * Maps UNCHANGED and ADDED to their meta-error forms; every other state, CHANGED included,
         * maps to CHANGED_META_ERROR.
         */
        private IndexEntryState getMetaErrorState(IndexEntryState state) {
            if (state == IndexEntryState.UNCHANGED) {
                return IndexEntryState.UNCHANGED_META_ERROR;
            } else if (state == IndexEntryState.ADDED) {
                return IndexEntryState.ADDED_META_ERROR;
            }
            return IndexEntryState.CHANGED_META_ERROR;
        }

        private void checkForCancellation() throws BackupCancelledException {
            if (cancellationToken.isCancelled()) {
                throw new BackupCancelledException(strRes, cancellationToken);
            }
        }

        /**
         * Builds the entry from the scan item's path, times and size, the fixed kind "STANDARD",
         * the result's thumbprint and the given extras, then stamps the result's state. Index I/O
         * failures are rethrown as payload exceptions and are not turned into error results.
         */
        private void writeItem(ProcessItemResult result, ExtraMap extraMap) {
            IndexItemCommonEntry item =
                    new IndexItemCommonEntry(
                                    currentItemId,
                                    scanItem.getPath(),
                                    scanItem.getChangeTime(),
                                    scanItem.getLastModified(),
                                    scanItem.getLastAccessed(),
                                    scanItem.getSize(),
                                    "STANDARD",
                                    result.getThumbprint(),
                                    extraMap)
                            .state(result.getState());
            try {
                indexWriter.writeItem(item);
            } catch (InterruptedIOException ioe) {
                throw new PayloadInterruptedException(ioe);
            } catch (IOException e) {
                throw new PayloadProduceException(e);
            }
        }
    }
}
