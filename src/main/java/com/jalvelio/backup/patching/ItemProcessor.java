/*
 * Turns one scanned item's data into a payload entry and a cache footprint record, and reports the
 * index state and thumbprint the item should get. Data is read into a shared 65536-byte buffer one
 * chunk at a time. Each chunk goes to the VSS item check, is hashed into one or two 32768-byte
 * block footprints that the cache entry writer stores, and is written to the payload entry writer
 * along with the previous footprints from the cache reader. The footprints also feed a running
 * digest whose result becomes the item's thumbprint; comparing it with the patch thumbprint
 * decides between CHANGED and META. The buffers and both digests are instance state, so calls on
 * one instance must not overlap.
 */
package com.jalvelio.backup.patching;

import com.jalvelio.backup.BackupCancelledException;
import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.backup.PayloadProduceException;
import com.jalvelio.backup.PayloadResult;
import com.jalvelio.backup.payload.MountPointPayloadEntryWriter;
import com.jalvelio.backup.payload.MountPointPayloadWriter;
import com.jalvelio.cache.CacheEntryReader;
import com.jalvelio.cache.CacheEntryWriter;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.hash.Hash;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.scan.ItemDataStream;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.vss.scan.ItemCheck;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.OptionalInt;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemProcessor {
   private final Logger LOGGER = LoggerFactory.getLogger(ItemProcessor.class);

   /**
    * Zero-length input, used both to run the item check and to build the embedded hash for items
    * with no data.
    */
   private final static byte[] EMPTY_BYTES = new byte[0];

   private final CancellationToken cancellationToken;
   private final StringResource stringResource;
   private final MountPointPayloadWriter payloadWriter;
   private final VssComponentCheck vssComponentCheck;
   private final MessageDigest dataDigest;
   private final MessageDigest cacheDigest;
   /**
    * Shared counter: when it holds the id of the item being processed, processItem abandons that
    * entry before its next chunk and reports a storage platform error.
    */
   private final AtomicInteger stopItemId;

   /**
    * Reused by every readChunk call; 65536 bytes is exactly two 32768-byte footprint blocks, so a
    * full chunk gives two footprints.
    */
   private final ByteBuffer chunk = ByteBuffer.allocate(0x10000);
   /**
    * Scratch space for the two previous 16-byte footprints, overwritten on every chunk.
    */
   private final byte[] footprintBuf1 = new byte[16];
   private final byte[] footprintBuf2 = new byte[16];

   public ItemProcessor(MountPointPayloadWriter payloadWriter,
                        VssComponentCheck vssComponentCheck,
                        MessageDigest dataDigest,
                        MessageDigest cacheDigest,
                        AtomicInteger stopItemId,
                        CancellationToken cancellationToken,
                        StringResource stringResource) {
      this.payloadWriter = payloadWriter;
      this.vssComponentCheck = vssComponentCheck;
      this.dataDigest = dataDigest;
      this.cacheDigest = cacheDigest;
      this.stopItemId = stopItemId;
      this.cancellationToken = cancellationToken;
      this.stringResource = stringResource;
   }

   /**
    * Used for items whose data stream is empty or absent. The item check still gets a zero-length
    * call, and the result is CHANGED with a size-0 thumbprint over the embedded empty hash, with
    * all reported sizes 0.
    */
   ProcessItemResult processEmbeddedItem(ScanItem scanItem,
                                         ItemPatchDetail patchDetail) {
      ItemCheck itemCheck = vssComponentCheck.getItemCheck(scanItem.getPath());
      itemCheck.check(EMPTY_BYTES, 0, 0);
      PayloadResult success = PayloadResult.success(scanItem.getPath(),
                                                    patchDetail.getEmbeddedMode(),
                                                    0,
                                                    0,
                                                    0);

      return new ProcessItemResult(IndexEntryState.CHANGED, new Thumbprint(0, Hash.embedded(EMPTY_BYTES)), success);
   }

   /**
    * Handles a later link to data already stored under another item: only references are written,
    * and the stream is drained just so the item check and progress see its bytes.
    */
   ProcessItemResult processHardLink(ScanItem scanItem,
                                     int currentItemId,
                                     HardLinkValue hardLinkValue,
                                     ItemDataStream itemStream,
                                     Progress progress,
                                     ItemPatchDetail patchDetail,
                                     CacheEntryWriter cacheEntryWriter) {

      writeHardLinkReference(cacheEntryWriter, payloadWriter, hardLinkValue, currentItemId);

      TreePath itemPath = scanItem.getPath();
      ItemCheck itemCheck = vssComponentCheck.getItemCheck(itemPath);

      // With an EMPTY check the stream is not read at all, so progress does not advance for this
      // item's bytes.
      if (ItemCheck.EMPTY != itemCheck) {
         long dataLength = 0;
         try {
            int read;
            while (true) {
               if (cancellationToken.isCancelled()) {
                  throw new BackupCancelledException(stringResource, cancellationToken);
               }

               read = readChunk(itemStream, progress);

               // readChunk returns 0 at end of stream.
               if (read == 0) {
                  break;
               }

               itemCheck.check(chunk.array(), 0, read);

               dataLength += read;

               // Called once per chunk because nothing is written to the payload while the stream
               // is drained.
               payloadWriter.serviceHeartbeat();
            }
         } catch(InterruptedIOException ex) {
            throw new PayloadInterruptedException(ex);
         } catch (IOException ex) {
            // No cache reader and no entry writer are passed, so processError reverts the cache
            // entry writer and marks no payload entry corrupt.
            return processError(scanItem, currentItemId, patchDetail, cacheEntryWriter, null, null, ex, dataLength);
         }
      }

      // The registered thumbprint is the one computed for the first link, whose data is the data
      // actually stored.
      Thumbprint thumbprint = hardLinkValue.getThumbprint();

      // Unchanged only when the link's thumbprint equals the previous one. Only a reference was
      // written, so the patch size is 0.
      if (!patchDetail.getPreviousThumbprint().equals(thumbprint)) {
         PatchMode mode = patchDetail.getEmbeddedMode();
         long previousSize = patchDetail.getPreviousThumbprint().getSize();
         PayloadResult success = PayloadResult.success(itemPath,
                                                       mode,
                                                       previousSize,
                                                       scanItem.getSize(),
                                                       0);

         return new ProcessItemResult(IndexEntryState.CHANGED, thumbprint, success);
      } else {
         // Only metadata is treated as changed, so the result reports the unchanged size and no
         // patch.
         PayloadResult meta = PayloadResult.unchanged(itemPath, thumbprint.getSize());
         return new ProcessItemResult(IndexEntryState.META, thumbprint, meta);
      }
   }

   /**
    * Writes the cache reference and the payload reference that point at the first link's entries.
    * Failures here are thrown as PayloadProduceException, not turned into a per-item error.
    */
   private void writeHardLinkReference(CacheEntryWriter cacheEntryWriter, MountPointPayloadWriter payloadWriter, HardLinkValue hardLinkValue, int currentItemId) {
      try {
         cacheEntryWriter.seek(cacheEntryWriter.getPosition());
         cacheEntryWriter.writeReference(hardLinkValue.getCacheReferencePosition());
         payloadWriter.writeReferenceEntry(currentItemId, hardLinkValue.getPayloadReferences());
      } catch (InterruptedIOException ex) {
         throw new PayloadInterruptedException(ex);
      } catch (IOException ex) {
         throw new PayloadProduceException(ex);
      }
   }

   /**
    * Main data path. The first chunk is read before a payload entry is created, so an empty stream
    * never opens one. The loop then checks stop and cancel, feeds the item check, footprints the
    * chunk, writes it and reads the next; when a read returns 0, the thumbprint is built and the
    * entry is closed as unchanged or changed.
    */
   ProcessItemResult processItem(@Nonnull ScanItem scanItem,
                                 int currentItemId,
                                 @Nonnull ItemDataStream itemStream,
                                 @Nonnull Progress progress,
                                 @Nonnull ItemPatchDetail patchDetail,
                                 @Nonnull OptionalInt baseItemId,
                                 @Nullable CacheEntryReader cacheEntryReader,
                                 @Nonnull CacheEntryWriter cacheEntryWriter,
                                 HardLinkTracker hardLinkTracker) {

      long dataLength = 0;
      MountPointPayloadEntryWriter entryWriter = null;
      try {
         int read = readChunk(itemStream, progress);
         if (read == 0) {
            return processEmbeddedItem(scanItem, patchDetail);
         } else {
            // The entry is sized from the scanned size and based on the previous item's id when
            // there is one.
            entryWriter = payloadWriter.createEntryWriter(scanItem.getSize(), baseItemId);
            TreePath itemPath = scanItem.getPath();
            ItemCheck itemCheck = vssComponentCheck.getItemCheck(itemPath);

            entryWriter.writeEntryStart(currentItemId, patchDetail.getPatchThumbprint());

            PayloadResult unchanged;
            long patchSize = 0;
            // The digest is reused across items, so it must start empty for each one.
            dataDigest.reset();
            while (true) {
               // Checked before every chunk, including the first. The entry is ended as stopped,
               // the previous cache entry is restored, and the result keeps the patch thumbprint
               // with SERVER_ERROR.
               if (stopItemId.get() == currentItemId) {
                  entryWriter.entryStopped(currentItemId);
                  persistPreviousCacheEntry(cacheEntryReader, cacheEntryWriter);
                  PatchMode mode = patchDetail.getNormalMode();
                  String message = MessageFormat.format(stringResource.getString("failed.to.0.1.due.to.an.error.on.the.storage.platform"), mode.getMessageText(), itemPath.getFullPath(Joiner.on(File.separatorChar)));
                  PatchProcessException exception = new PatchProcessException(message);
                  PayloadResult error = PayloadResult.error(itemPath, mode, dataLength, exception);
                  return new ProcessItemResult(IndexEntryState.SERVER_ERROR, patchDetail.getPatchThumbprint(), error);
               }

               if (cancellationToken.isCancelled()) {
                  throw new BackupCancelledException(stringResource, cancellationToken);
               }

               itemCheck.check(chunk.array(), 0, read);

               // A chunk is footprinted as up to two 32 KiB blocks
               int block1Len = Math.min(read, 32768);
               cacheDigest.reset();
               cacheDigest.update(chunk.array(), 0, block1Len);
               Hash footprint1 = Hash.md5(cacheDigest.digest());
               cacheEntryWriter.writeFootprint(footprint1);

               int block2Len;
               Hash footprint2;
               if (read > 32768) {
                  block2Len = read - 32768;
                  cacheDigest.reset();
                  cacheDigest.update(chunk.array(), 32768, block2Len);
                  footprint2 = Hash.md5(cacheDigest.digest());
                  cacheEntryWriter.writeFootprint(footprint2);
               } else {
                  block2Len = 0;
                  footprint2 = null;
               }

               // Two previous footprints are read for every chunk; with no cache reader both are
               // passed as null.
               byte[] prevFootprint1 = cacheEntryReader != null ? cacheEntryReader.readFootprint(footprintBuf1) : null;
               byte[] prevFootprint2 = cacheEntryReader != null ? cacheEntryReader.readFootprint(footprintBuf2) : null;

               // writeEntryData returns the bytes this chunk added to the patch, and their sum is
               // reported as the patch size.
               patchSize += entryWriter.writeEntryData(read,
                                                       chunk,
                                                       block1Len,
                                                       footprint1,
                                                       block2Len,
                                                       footprint2,
                                                       prevFootprint1,
                                                       prevFootprint2);

               dataLength += read;

               // The item digest covers the block footprints, not the raw bytes, so the thumbprint
               // hash is a compound of the block hashes with block size 32768.
               dataDigest.update(footprint1.getData());
               if (footprint2 != null) {
                  dataDigest.update(footprint2.getData());
               }

               // Reading the next chunk at the bottom of the loop means end of stream is seen
               // right after the last chunk has been written.
               read = readChunk(itemStream, progress);
               if (read == 0) {
                  // Checked again before the entry is committed, so a cancel during the final read
                  // never ends in a written entry.
                  if (cancellationToken.isCancelled()) {
                     throw new BackupCancelledException(stringResource, cancellationToken);
                  }

                  Thumbprint thumbprint = new Thumbprint(dataLength, Hash.compound(dataDigest.digest(), 32768));

                  if (patchDetail.getPatchThumbprint().equals(thumbprint)) {
                     // Data matching the patch thumbprint is recorded as unchanged, and the result
                     // reports META with no patch size.
                     entryWriter.entryUnchanged(currentItemId, thumbprint, hardLinkTracker);
                     unchanged = PayloadResult.unchanged(itemPath, dataLength);
                     return new ProcessItemResult(IndexEntryState.META, thumbprint, unchanged);
                  } else {
                     entryWriter.writeEntryEnd(currentItemId, thumbprint, hardLinkTracker);
                     // The previous total size comes from the patch thumbprint, while the new size
                     // is the number of bytes actually read, not the scanned size.
                     long previousTotalSize = patchDetail.getPatchThumbprint().getSize();
                     PayloadResult success = PayloadResult.success(itemPath,
                                                                   patchDetail.getNormalMode(),
                                                                   previousTotalSize,
                                                                   dataLength,
                                                                   patchSize);
                     return new ProcessItemResult(IndexEntryState.CHANGED, thumbprint, success);
                  }
               }
            }
         }
      } catch (InterruptedIOException e) {
         throw new PayloadInterruptedException(e);
      } catch (IOException ex) {
         // entryWriter is still null if the first read or createEntryWriter failed, and
         // processError then skips the corrupt marker.
         return processError(scanItem,
                             currentItemId,
                             patchDetail,
                             cacheEntryWriter,
                             cacheEntryReader,
                             entryWriter,
                             ex,
                             dataLength);
      }
   }

   /**
    * Shared error path: marks an opened payload entry corrupt, restores the previous cache entry,
    * and returns PROCESS_ERROR with the previous thumbprint, so the index keeps the old content
    * identity. dataLength reports the bytes read before the failure.
    */
   ProcessItemResult processError(@Nonnull ScanItem scanItem,
                                  int currentItemId,
                                  @Nonnull ItemPatchDetail patchDetail,
                                  @Nonnull CacheEntryWriter cacheEntryWriter,
                                  @Nullable CacheEntryReader cacheEntryReader,
                                  @Nullable MountPointPayloadEntryWriter entryWriter,
                                  @Nonnull Exception ex,
                                  long dataLength) {

      PatchMode mode = patchDetail.getNormalMode();
      if (entryWriter != null) {
         entryWriter.entryCorrupt(currentItemId);
      }
      persistPreviousCacheEntry(cacheEntryReader, cacheEntryWriter);
      PatchProcessException exception = new PatchProcessException(formatProcessError(scanItem, mode, ex));
      // The cause is kept as suppressed because PatchProcessException takes only a message.
      exception.addSuppressed(ex);
      PayloadResult error = PayloadResult.error(scanItem.getPath(), mode, dataLength, exception);
      return new ProcessItemResult(IndexEntryState.PROCESS_ERROR, patchDetail.getPreviousThumbprint(), error);
   }

   /**
    * Avoids repeating the path. For a message "Access denied" that lacks the path, the
    * three-argument text gets mode, path and message. A message that already contains the path is
    * used on its own in the two-argument text, and a null message is replaced by the path.
    */
   private String formatProcessError(ScanItem scanItem, PatchMode mode, Exception ex) {
      String fullPath = scanItem.getPath().getFullPath(Joiner.on(File.separatorChar));
      String detailedMessage = ex.getMessage();
      if (detailedMessage != null && !detailedMessage.contains(fullPath)) {
         return MessageFormat.format(stringResource.getString("failed.to.0.1.2"), mode.getMessageText(), fullPath, detailedMessage);
      } else {
         return MessageFormat.format(stringResource.getString("failed.to.0.1"), mode.getMessageText(), detailedMessage != null ? detailedMessage : fullPath);
      }
   }

   /**
    * Callers treat a return of 0 as end of stream. The limit is set to the count read, so the
    * buffer exposes exactly this chunk's bytes, and progress advances by that same count.
    */
   private int readChunk(@Nonnull ItemDataStream itemStream, @Nonnull Progress progress) throws IOException {
      chunk.clear();

      int read = itemStream.read(chunk);

      chunk.flip();
      chunk.limit(read);

      progress.add(read);

      return read;
   }

   /**
    * Undoes this item's footprints. With a previous entry, the reader is rewound, the writer
    * restarted, and every old footprint copied back, so the cache entry again describes the old
    * content. With no previous entry, the writer is reverted.
    */
   private void persistPreviousCacheEntry(@Nullable CacheEntryReader cacheEntryReader, @Nonnull CacheEntryWriter cacheEntryWriter) {
      try {
         if (cacheEntryReader != null) {
            byte[] hashData = new byte[16];

            cacheEntryReader.reset();
            cacheEntryWriter.restart();

            while (cacheEntryReader.readFootprint(hashData) != null) {
               cacheEntryWriter.writeFootprint(Hash.md5(hashData));
            }
         } else {
            cacheEntryWriter.revert();
         }
      } catch (InterruptedIOException ex) {
         throw new PayloadInterruptedException(ex);
      } catch (IOException ex) {
         throw new PayloadProduceException(ex);
      }
   }
}
