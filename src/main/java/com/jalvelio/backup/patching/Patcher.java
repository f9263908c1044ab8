/*
 * Runs one scanned item through patching and records it in the index. patch creates a cache entry
 * writer for the item and an ItemPatcher, which opens the item input and walks its streams: meta
 * streams update the extra map, and data streams go to ItemProcessor, either as a reference for an
 * already-registered hard link or as full data otherwise. The first link of a hard link is
 * recorded in the registry through a tracker once its data is processed. Cancellation throws,
 * interrupted I/O becomes PayloadInterruptedException, and I/O failures at the cache or index
 * level become PayloadProduceException, while failures reading the item produce a PROCESS_ERROR
 * index entry.
 */
package com.jalvelio.backup.patching;

import com.jalvelio.backup.BackupCancelledException;
import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.backup.PayloadProduceException;
import com.jalvelio.backup.PayloadResult;
import com.jalvelio.cache.CacheEntryReader;
import com.jalvelio.cache.CacheEntryWriter;
import com.jalvelio.cache.CacheWriter;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.scan.HardLink;
import com.jalvelio.scan.ItemDataStream;
import com.jalvelio.scan.ItemInput;
import com.jalvelio.scan.ItemInputUnsupportedException;
import com.jalvelio.scan.ItemMetaStream;
import com.jalvelio.scan.ItemStream;
import com.jalvelio.scan.MetaResult;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.ScanItem;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Optional;
import java.util.OptionalInt;

import javax.annotation.Nullable;

public class Patcher {
   private final ItemProcessor processor;
   private final HardLinkRegistry hardLinkRegistry;
   private final IndexOutput indexWriter;
   private final CacheWriter cacheWriter;
   private final MountInput mountInput;
   private final CancellationToken cancellationToken;
   private final StringResource strRes;

   public Patcher(ItemProcessor processor,
                  IndexOutput indexWriter,
                  CacheWriter cacheWriter,
                  MountInput mountInput,
                  StringResource strRes,
                  CancellationToken cancellationToken,
                  HardLinkRegistry hardLinkRegistry) {

      Preconditions.checkNotNull(strRes, "strRes");
      Preconditions.checkNotNull(cancellationToken, "cancellationToken");

      this.indexWriter = indexWriter;
      this.cacheWriter = cacheWriter;
      this.mountInput = mountInput;
      this.strRes = strRes;
      this.cancellationToken = cancellationToken;
      this.hardLinkRegistry = hardLinkRegistry;
      this.processor = processor;
   }

   /**
    * Treats the item as new: there is no previous entry or cache, so no base item id is used and
    * there are no previous footprints to compare.
    */
   public PayloadResult copy(ScanItem scanItem, int currentItemId, Progress progress) {
      return patch(scanItem, currentItemId, progress, null, null);
   }

   public PayloadResult patch(ScanItem scanItem,
                              int currentItemId,
                              Progress progress,
                              IndexItemCommonEntry previousItem,
                              CacheEntryReader cacheEntryReader) {

      try {
         // Checked before any cache entry is created for the item.
         if (cancellationToken.isCancelled()) {
            throw new BackupCancelledException(strRes, cancellationToken);
         }

         // The writer is closed after the index entry is written, and also on any exception; its
         // 32768 block size matches the footprint blocks made in ItemProcessor.
         try (CacheEntryWriter cacheEntryWriter = cacheWriter.createEntryWriter(currentItemId, HashType.MD5, 32768)) {
            ItemPatcher helper = new ItemPatcher(scanItem,
                                                 currentItemId,
                                                 progress,
                                                 previousItem,
                                                 cacheEntryReader,
                                                 cacheEntryWriter);

            return helper.patch();
         }
      } catch (InterruptedIOException ex) {
         throw new PayloadInterruptedException(ex);
      } catch (IOException ex) {
         throw new PayloadProduceException(ex);
      }
   }

   /**
    * Holds the arguments of one patch call, so each item gets its own instance.
    */
   private class ItemPatcher {
      private ScanItem scanItem;
      private int currentItemId;
      private Progress progress;
      @Nullable
      private IndexItemCommonEntry previousItem;
      @Nullable
      private CacheEntryReader cacheEntryReader;
      private CacheEntryWriter cacheEntryWriter;

      ItemPatcher(ScanItem scanItem,
                  int currentItemId,
                  Progress progress,
                  @Nullable IndexItemCommonEntry previousItem,
                  @Nullable CacheEntryReader cacheEntryReader,
                  CacheEntryWriter cacheEntryWriter) {
         this.scanItem = scanItem;
         this.currentItemId = currentItemId;
         this.progress = progress;
         this.previousItem = previousItem;
         this.cacheEntryReader = cacheEntryReader;
         this.cacheEntryWriter = cacheEntryWriter;
      }

      public PayloadResult patch() {
         // Computed before the input is opened so the error path below can use it as well.
         ItemPatchDetail patchDetail = ItemPatchDetail.calculatePatchDetail(previousItem, cacheEntryReader);
         PayloadResult patched = null;
         try (ItemInput input = mountInput.createItem(scanItem)) {
            // patched is set only after patchItem returns, so a non-null value in the catch means
            // only closing the input failed.
            patched = patchItem(patchDetail, input);
            return patched;
         } catch (InterruptedIOException ex) {
            throw new PayloadInterruptedException(ex);
         } catch (ItemInputUnsupportedException | IOException ex) {
            // The item already has its index entry when only closing the input failed.
            if (patched != null) {
               return patched;
            }
            // If the item could not be opened, the index keeps the previous metadata when there is
            // a previous entry; otherwise it uses the scanned metadata.
            ExtraMap extraMap;
            if (previousItem != null) {
               extraMap = previousItem.getExtra();
            } else {
               extraMap = scanItem.getExtra();
            }
            // The data length is 0 because nothing was read.
            ProcessItemResult result = processor.processError(scanItem,
                                                              currentItemId,
                                                              patchDetail,
                                                              cacheEntryWriter,
                                                              cacheEntryReader,
                                                              null,
                                                              ex,
                                                              0);

            writeItem(result, extraMap);

            return result.getPayloadResult();
         }
      }

      /**
       * Builds the item's result and extra map from its streams, then writes the index entry.
       * Metadata failures are counted, not fatal.
       */
      private PayloadResult patchItem(ItemPatchDetail patchDetail, ItemInput input) {
         ExtraMap extraMap = scanItem.getExtra();
         ProcessItemResult result = null;
         boolean metaErrorDetected = false;
         int metaErrorCount = 0;
         try {
            // Read before the streams so the link data is merged into the extra map and known when
            // the data stream arrives.
            Optional<HardLink> hardLink = input.readHardLink();
            if (hardLink.isPresent()) {
               extraMap = hardLink.get().applyTo(extraMap);
            }

            while (true) {
               if (cancellationToken.isCancelled()) {
                  throw new BackupCancelledException(strRes, cancellationToken);
               }

               Optional<ItemStream> streamOptional = input.readStream();
               if (!streamOptional.isPresent()) {
                  break;
               }

               try (ItemStream stream = streamOptional.get()) {
                  if (stream.isMeta()) {
                     ItemMetaStream metaStream = (ItemMetaStream) stream;
                     // Each meta stream returns a new extra map, and its failures are added to the
                     // totals.
                     MetaResult metaResult = metaStream.applyTo(extraMap);
                     metaErrorDetected |= metaResult.isFailureDetected();
                     metaErrorCount += metaResult.getFailureCount();
                     extraMap = metaResult.getExtraMap();
                  } else {
                     ItemDataStream data = (ItemDataStream) stream;
                     // A link already in the registry gets only references written, with no new
                     // data or footprints.
                     if (hardLink.isPresent() && hardLinkRegistry.has(hardLink.get())) {
                        HardLinkValue hardLinkValue = hardLinkRegistry.get(hardLink.get());
                        result = processor.processHardLink(scanItem,
                                                           currentItemId,
                                                           hardLinkValue,
                                                           data,
                                                           progress,
                                                           patchDetail,
                                                           cacheEntryWriter);
                     } else {
                        HardLinkTracker hardLinkTracker;
                        // The first link seen gets a tracker so later links can find its entries;
                        // unlinked items use the NULL tracker.
                        if (hardLink.isPresent()) {
                           hardLinkTracker = new PatcherHardLinkTracker(hardLink.get());
                        } else {
                           hardLinkTracker = HardLinkTracker.NULL;
                        }
                        result = processor.processItem(scanItem,
                                                       currentItemId,
                                                       data,
                                                       progress,
                                                       patchDetail,
                                                       previousItem == null ? OptionalInt.empty() : OptionalInt.of(previousItem.getId()),
                                                       cacheEntryReader,
                                                       cacheEntryWriter,
                                                       hardLinkTracker);
                        // Records the result's thumbprint and the cache writer's current position
                        // for this link in the registry.
                        hardLinkTracker.commit(hardLinkRegistry, result.getThumbprint(), cacheEntryWriter.getPosition());
                     }
                  }
               }
            }
            // An item with no data stream is recorded as embedded.
            if (result == null) {
               result = processor.processEmbeddedItem(scanItem, patchDetail);
            }
            if (metaErrorDetected) {
               // Only the state changes to META_ERROR; the thumbprint and payload result stay the
               // same.
               result = new ProcessItemResult(result.getState().changeTo(IndexEntryState.META_ERROR), result.getThumbprint(), result.getPayloadResult());
            }
            // Last cancel check before the index entry is written.
            if (cancellationToken.isCancelled()) {
               throw new BackupCancelledException(strRes, cancellationToken);
            }
         } catch (InterruptedIOException ex) {
            throw new PayloadInterruptedException(ex);
         } catch (IOException ex) {
            // If a data result already exists, a later I/O error keeps it along with the extra map
            // built so far. Otherwise the item becomes a process error that keeps the previous
            // metadata when available.
            if (result == null) {
               if (previousItem != null) {
                  extraMap = previousItem.getExtra();
               } else {
                  extraMap = scanItem.getExtra();
               }
               result = processor.processError(scanItem,
                                               currentItemId,
                                               patchDetail,
                                               cacheEntryWriter,
                                               cacheEntryReader,
                                               null,
                                               ex,
                                               0);
            }
         }

         // Every path that does not throw ends with exactly one index entry.
         writeItem(result, extraMap);

         // The meta failure count travels with the payload result whatever the state.
         return result.getPayloadResult().metaErrorCount(metaErrorCount);
      }

      /**
       * Times and size always come from the scan, even for error results. The thumbprint and state
       * come from the result, and the storage class is the literal "STANDARD".
       */
      private void writeItem(ProcessItemResult result, ExtraMap extraMap) {
         IndexItemCommonEntry item = new IndexItemCommonEntry(currentItemId,
                                                              scanItem.getPath(),
                                                              scanItem.getChangeTime(),
                                                              scanItem.getLastModified(),
                                                              scanItem.getSize(),
                                                              "STANDARD",
                                                              result.getThumbprint(),
                                                              extraMap)
            .state(result.getState());

         try {
            indexWriter.writeItem(item);
         } catch (InterruptedIOException ex) {
            throw new PayloadInterruptedException(ex);
         } catch (IOException ex) {
            throw new PayloadProduceException(ex);
         }
      }
   }
}
