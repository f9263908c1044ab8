/*
 * Turns each change event from comparing a scan with the previous index into a new index entry
 * and, where content changed, a payload patch, by acting as a ChangeEventVisitor. Unchanged,
 * removed and error events go to dedicated index-entry visitors, metadata changes re-read metadata
 * through the mount input and write a fresh item or link entry, and changed or missing items go
 * through the patcher. The item paths here take a new id from itemCounter, which is also handed to
 * the no-change, added and error visitors, so the order in which events are visited decides the
 * ids in the written index. Results go to a PayloadResultLogger that feeds the statistics, while
 * PatchProgress reports per-item bytes during patching. Interrupted I/O becomes
 * PayloadInterruptedException, and other cache or index write failures become
 * PayloadProduceException.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.backup.PayloadProduceException;
import com.jalvelio.backup.PayloadResult;
import com.jalvelio.backup.patching.Patcher;
import com.jalvelio.backup.patching.Progress;
import com.jalvelio.backup.statistics.ItemProgressAccumulator;
import com.jalvelio.backup.statistics.ProcessedStatisticsAccumulator;
import com.jalvelio.cache.CacheEntryReader;
import com.jalvelio.cache.CacheReader;
import com.jalvelio.cache.CacheWriter;
import com.jalvelio.change.AddedChangeEvent;
import com.jalvelio.change.ChangeEventVisitor;
import com.jalvelio.change.ErrorChangeEvent;
import com.jalvelio.change.ItemDataChangeEvent;
import com.jalvelio.change.ItemMetaChangeEvent;
import com.jalvelio.change.ItemMissingChangeEvent;
import com.jalvelio.change.LinkMetaChangeEvent;
import com.jalvelio.change.NoChangeEvent;
import com.jalvelio.change.RemovedChangeEvent;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.LinkType;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.scan.HardLink;
import com.jalvelio.scan.ItemInput;
import com.jalvelio.scan.ItemInputUnsupportedException;
import com.jalvelio.scan.LinkInput;
import com.jalvelio.scan.MetaResult;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanLink;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayloadProducer implements ChangeEventVisitor {
    private static final Logger LOGGER = LoggerFactory.getLogger(PayloadProducer.class);

    /**
     * Built from the optional previous cache reader and the new cache writer; used to carry a
     * cache entry from an item's old id to its new id, or to find a previous entry to patch
     * against.
     */
    private final CacheEntryManager cacheEntryManager;
    private final IndexOutput indexWriter;
    private final MountPointPayloadWriter payloadWriter;
    private final MountInput mountInput;
    private final IndexEntryRemovedVisitor indexEntryRemovedVisitor;
    private final Patcher patcher;
    /**
     * Single id sequence shared by every visitor this class creates, so ids drawn in different
     * event kinds come from one counter.
     */
    private final IntCounter itemCounter = new IntCounter();
    private final StringResource strRes;
    private final Consumer<PayloadResult> resultConsumer;
    /**
     * One instance reused for every patched item; processPayload starts it before each patch call
     * and clears it after.
     */
    private final PatchProgress progress;

    /**
     * Only strRes is checked here; cacheReader may be null and is passed to CacheEntryManager as
     * given, and statistics feeds both the result logger and the progress accumulator.
     */
    public PayloadProducer(@Nonnull IndexOutput indexWriter, @Nonnull MountPointPayloadWriter payloadWriter,
                           @Nonnull CacheWriter cacheWriter, @Nullable CacheReader cacheReader,
                           @Nonnull MountInput mountInput, @Nonnull Patcher patcher,
                           @Nonnull ProcessedStatisticsAccumulator statistics, @Nonnull StringResource strRes) {
        Preconditions.checkNotNull(strRes, "strRes");
        this.indexWriter = indexWriter;
        this.payloadWriter = payloadWriter;
        this.cacheEntryManager = new CacheEntryManager(cacheReader, cacheWriter);
        this.mountInput = mountInput;
        this.patcher = patcher;
        this.indexEntryRemovedVisitor = new IndexEntryRemovedVisitor(strRes);
        this.resultConsumer = new PayloadResultLogger(statistics, strRes);
        this.progress = new PatchProgress(statistics.getItemProgress());
        this.strRes = strRes;
    }

    @Override public void visit(NoChangeEvent noChangeEvent) {
        // A new visitor is made per event because it carries that event's scan entry along with
        // the shared counter and writer.
        IndexEntryNoChangeVisitor indexEntryVisitor = new IndexEntryNoChangeVisitor(
                cacheEntryManager, itemCounter,indexWriter, noChangeEvent.getScanEntry());
        noChangeEvent.getIndexEntry().accept(indexEntryVisitor);
    }

    @Override public void visit(ItemMetaChangeEvent event) {
        processMeta(event.getIndexItem(), event.getScanItem());
    }

    @Override public void visit(LinkMetaChangeEvent event) {
        // The link kind comes from the scan side, and the fallback used on a read failure keeps
        // the indexed times, type and extra values.
        LinkType linkType = event.getScanLink().accept(new ScanLinkTypeVisitor());
        processMeta(event.getScanLink(), linkType,
                () -> createFailedLink(event.getIndexLink(), event.getScanLink()));
    }

    @Override public void visit(ItemDataChangeEvent event) {
        // allowPatch is true, so the previous cache entry may serve as the base for a patch.
        processPayload(event.getIndexItem(), event.getScanItem(), true);
    }

    @Override public void visit(AddedChangeEvent event) {
        // Added entries have no previous index entry, so links go back to processMeta with a
        // fallback built only from scan data, while items are handled by AddedEventProcessor with
        // the patcher and progress.
        event.getScanEntry().accept(new AddedEventProcessor(
                (scanLink, linkType) ->  processMeta(scanLink, linkType,
                                                     () -> createFailedLink(scanLink, linkType)),
                indexWriter, itemCounter, patcher, progress, resultConsumer));
    }

    @Override public void visit(ItemMissingChangeEvent missingChangeEvent) {
        String path = missingChangeEvent.getIndexItem().getPath().getFullPath(Joiner.on(File.separatorChar));
        LOGGER.info(strRes.getString("sending.the.full.content"), path);
        // allowPatch false skips the cache lookup entirely, so the patcher receives null as the
        // previous data and the full content is sent.
        processPayload(missingChangeEvent.getIndexItem(), missingChangeEvent.getScanItem(), false);
    }

    /**
     * Fallback for a new link whose metadata read failed: every field comes from the scan and the
     * entry is marked META_ERROR.
     */
    private IndexLinkCommonEntry createFailedLink(ScanLink scanLink, LinkType linkType) {
        return new IndexLinkCommonEntry(scanLink.getPath(), scanLink.getChangeTime(), scanLink.getLastModified(),
                                        linkType, scanLink.getExtra())
                    .state(IndexEntryState.META_ERROR);
    }

    /**
     * Fallback for a changed link: the path comes from the scan, but times, type and extra values
     * stay as indexed, marked META_ERROR.
     */
    private IndexLinkCommonEntry createFailedLink(IndexLinkCommonEntry indexLink, ScanLink scanLink) {
        return new IndexLinkCommonEntry(scanLink.getPath(), indexLink.getChangeTime(),
                                        indexLink.getLastModified(), indexLink.getType(), indexLink.getExtra())
                .state(IndexEntryState.META_ERROR);
    }

    /**
     * Reads a link's metadata and writes exactly one link entry whether the read succeeds or
     * fails; only the index write itself can abort the call.
     */
    private void processMeta(ScanLink scanLink, LinkType linkType, Supplier<IndexLinkCommonEntry> linkFailed) {
        IndexLinkCommonEntry newIndexLink;
        try (LinkInput link = mountInput.createLink(scanLink)) {
            MetaResult result = link.readMeta();
            ExtraMap extraMap = scanLink.getExtra().putAll(result.getExtraMap());
            // A read that returns but reports failures still yields a normal entry, only marked
            // META_ERROR, and its failure count goes into the result; an IOException uses the
            // linkFailed fallback instead.
            IndexEntryState state = result.isFailureDetected() ? IndexEntryState.META_ERROR
                                                               : IndexEntryState.META;
            newIndexLink = new IndexLinkCommonEntry(scanLink.getPath(), scanLink.getChangeTime(),
                                                    scanLink.getLastModified(), linkType, extraMap)
                    .state(state);
            resultConsumer.accept(PayloadResult.metadataPatched(scanLink.getPath(), result.getFailureCount()));
        } catch (InterruptedIOException ex) {
            // This clause must come before the IOException clause because InterruptedIOException
            // is a subclass of it, so an interrupt aborts processing instead of being logged as a
            // metadata error.
            throw new PayloadInterruptedException(ex);
        } catch (IOException ex) {
            // A failed link read counts as one metadata error.
            resultConsumer.accept(PayloadResult.metadataError(scanLink.getPath(), 1, ex));
            newIndexLink = linkFailed.get();
        }
        // Unlike the metadata read, a failed index write cannot be recovered here and stops
        // production.
        try {
            indexWriter.writeLink(newIndexLink);
        } catch (InterruptedIOException e) {
            throw new PayloadInterruptedException(e);
        } catch (IOException e) {
            throw new PayloadProduceException(e);
        }
    }

    /**
     * Metadata-only change for an item: the content is unchanged, so the previous cache entry is
     * copied under the new id and the new entry keeps the indexed data format and thumbprint.
     */
    private void processMeta(IndexItemCommonEntry indexItem, ScanItem scanItem) {
        // The id is taken before any I/O, so it is used up even when the cache copy throws.
        int currentId = itemCounter.getAndIncrement();
        try {
            cacheEntryManager.copy(indexItem.getThumbprint(), indexItem.getId(), currentId);
        } catch (InterruptedIOException e) {
            throw new PayloadInterruptedException(e);
        } catch (IOException e) {
            throw new PayloadProduceException(e);
        }

        IndexItemCommonEntry newIndexItem;
        try (ItemInput item = mountInput.createItem(scanItem)) {
            // A hard link, when present, is applied to the scan's extra map first, and the
            // metadata's extra values are then added on top.
            Optional<HardLink> hardLinkOptional = item.readHardLink();
            ExtraMap extraMap = scanItem.getExtra();
            if (hardLinkOptional.isPresent()) {
                HardLink hardLink = hardLinkOptional.get();
                extraMap = hardLink.applyTo(extraMap);
            }
            MetaResult result = item.readMeta();
            IndexEntryState state = result.isFailureDetected() ? IndexEntryState.META_ERROR
                                                               : IndexEntryState.META;
            extraMap = extraMap.putAll(result.getExtraMap());
            newIndexItem = new IndexItemCommonEntry(currentId, scanItem.getPath(), scanItem.getChangeTime(),
                                                    scanItem.getLastModified(), scanItem.getSize(),
                                                    indexItem.getDataFormat(), indexItem.getThumbprint(),
                                                    extraMap).state(state);
            // Unlike the link result, this one carries the scanned size, which the logger adds to
            // the meta-changed and processed sizes.
            resultConsumer.accept(PayloadResult.metadataPatched(scanItem.getPath(), result.getFailureCount(),
                    scanItem.getSize()));
        } catch (InterruptedIOException ex) {
            throw new PayloadInterruptedException(ex);
        } catch (IOException | ItemInputUnsupportedException ex) {
            resultConsumer.accept(PayloadResult.metadataError(scanItem.getPath(), 1, ex));
            newIndexItem = new IndexItemCommonEntry(currentId, scanItem.getPath(), indexItem.getChangeTime(),
                                                    indexItem.getLastModified(), indexItem.getScannedSize(),
                                                    indexItem.getDataFormat(), indexItem.getThumbprint(),
                                                    indexItem.getExtra())
                    .state(IndexEntryState.META_ERROR);
        }

        try {
            indexWriter.writeItem(newIndexItem);
        } catch (InterruptedIOException e) {
            throw new PayloadInterruptedException(e);
        } catch (IOException e) {
            throw new PayloadProduceException(e);
        }
    }

    /**
     * Sends an item's content through the patcher, which returns the PayloadResult passed on to
     * the logger; with allowPatch the cache entry found by the old thumbprint and id is offered as
     * the base, otherwise null.
     */
    private void processPayload(IndexItemCommonEntry indexItem, ScanItem scanItem, boolean allowPatch) {
        int currentId = itemCounter.getAndIncrement();
        try {
            CacheEntryReader cacheEntryReader = !allowPatch ? null : cacheEntryManager.find(indexItem.getThumbprint(), indexItem.getId());
            // Progress is started with the scanned size so the accumulator can relate the bytes
            // the patcher reports to the item's total.
            progress.start(scanItem.getPath(), scanItem.getSize());
            PayloadResult result = patcher.patch(scanItem, currentId, progress, indexItem, cacheEntryReader);
            progress.clear();
            resultConsumer.accept(result);
        } catch (InterruptedIOException e) {
            throw new PayloadInterruptedException(e);
        } catch (IOException e) {
            throw new PayloadProduceException(e);
        }
    }

    @Override public void visit(RemovedChangeEvent removedChangeEvent) {
        // One shared visitor serves all removed entries, since it holds only the string resources.
        removedChangeEvent.getIndexEntry().accept(indexEntryRemovedVisitor);
    }

    @Override public void visit(ErrorChangeEvent errorChangeEvent) {
        // An error event without a previous index entry writes nothing here; with one, the error
        // visitor also gets the payload writer.
        Optional<IndexEntry> entryOptional = errorChangeEvent.getIndexEntry();
        if (entryOptional.isPresent()) {
            IndexEntry indexEntry = entryOptional.get();
            IndexEntryErrorVisitor indexEntryVisitor = new IndexEntryErrorVisitor(
                    cacheEntryManager, itemCounter, indexWriter, payloadWriter);
            indexEntry.accept(indexEntryVisitor);
        }
    }

    /**
     * Adapter from the patcher's Progress callback to the item progress accumulator: add is the
     * callback, while start and clear bracket each patch in processPayload.
     */
    static final
    class PatchProgress implements Progress {
        final ItemProgressAccumulator itemProgressAccumulator;

        PatchProgress(ItemProgressAccumulator itemProgressAccumulator) {
            this.itemProgressAccumulator = itemProgressAccumulator;
        }

        public void start(TreePath path, long totalSize) {
            itemProgressAccumulator.startProgress(path, totalSize);
        }

        @Override public void add(long size) {
            itemProgressAccumulator.addProgress(size);
        }

        public void clear() {
            // Resets progress to zero so no item shows as in progress between patches.
            itemProgressAccumulator.startProgress(0);
        }
    }

}
