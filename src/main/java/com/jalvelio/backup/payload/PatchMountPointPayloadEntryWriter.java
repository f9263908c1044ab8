/*
 * Writes an item either as a full payload or as a patch against an earlier version, depending on
 * whether a patch thumbprint is given. For chunked data it compares each block's new footprint
 * with its previous one: matching blocks become parent-chunk lengths and the rest become data
 * chunks, all through the inherited payloadEntryWriter. I/O failures abort the shared token and
 * are rethrown unchecked. Corrupt and stopped entries are reported to the missing-entry tracker
 * before the entry is reverted.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.backup.PayloadProduceException;
import com.jalvelio.backup.patching.HardLinkTracker;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.Hash;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.datapack.compression.Chunk;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class PatchMountPointPayloadEntryWriter extends AbstractMountPointPayloadEntryWriter {

  private final MissingEntryTracker missingEntryTracker;

  public PatchMountPointPayloadEntryWriter(
      AbstractMountPointPayloadWriter payloadWriter,
      MissingEntryTracker missingEntryTracker,
      AbortionToken abortionToken,
      MountPointPayloadEntryWriter.Type type) {

    super(payloadWriter, type, abortionToken);

    this.missingEntryTracker = missingEntryTracker;
  }

  @Override
  protected PatchPayloadEntryWriter createPayloadEntryWriter(
      int currentItemId, Thumbprint patchThumbprint) throws IOException {

    // A null or NONE thumbprint leaves nothing to patch against, so a full entry is started.
    if (patchThumbprint == null || Thumbprint.NONE.equals(patchThumbprint)) {

      return payloadWriter.startFullPayloadEntry(currentItemId);
    }

    var type = patchThumbprint.getHash().getType();

    // Only MD5, SHA256 and COMPOUND thumbprints can be patched against; any other type fails with
    // IllegalStateException.
    Preconditions.checkState(
        type == HashType.MD5 || type == HashType.SHA256 || type == HashType.COMPOUND,
        "unsupported hash type: %s",
        type);

    return payloadWriter.startPatchPayloadEntry(currentItemId, patchThumbprint);
  }

  /**
   * A null previous footprint never matches, so its block is written as data.
   */
  private boolean fpEq(Hash fp, byte[] oldFp) {

    return oldFp != null && Arrays.equals(fp.getData(), oldFp);
  }

  @Override
  public int writeEntryData(int dataOffset, int dataLength, byte[] data) {

    throw new UnsupportedOperationException("not supported for patch");
  }

  @Override
  public int writeEntryData(
      int read,
      ByteBuffer chunk,
      int block1Len,
      Hash footprint1,
      int block2Len,
      Hash footprint2,
      byte[] prevFootprint1,
      byte[] prevFootprint2) {

    try {
      // A zero second length means this read holds a single block.
      if (block2Len == 0) {

        if (fpEq(footprint1, prevFootprint1)) {

          // An unchanged block becomes a parent length, and 0 is returned because no data chunk
          // was written.
          payloadEntryWriter.writeParentChunk(block1Len);

          return 0;
        }

        return payloadEntryWriter.writeDataChunk(Chunk.dataChunk(0, block1Len, chunk.array()));
      }

      // Two blocks give four cases. Say block1Len and block2Len are 4096 and read is 8192. Both
      // blocks match: one parent of 8192. Only the first matches: a parent of 4096 plus the second
      // block as data. Only the second matches: the first block as data, then a parent of 4096.
      // Neither matches: 8192 bytes of data.
      if (fpEq(footprint1, prevFootprint1)) {

        if (fpEq(footprint2, prevFootprint2)) {

          payloadEntryWriter.writeParentChunk(read);

          return 0;
        }

        // The parent length is recorded before the data chunk, so the block order is kept.
        payloadEntryWriter.writeParentChunk(block1Len);

        return payloadEntryWriter.writeDataChunk(
            Chunk.dataChunk(0x8000, block2Len, chunk.array()));
      }

      if (fpEq(footprint2, prevFootprint2)) {

        var writtenData =
            payloadEntryWriter.writeDataChunk(Chunk.dataChunk(0, block1Len, chunk.array()));

        payloadEntryWriter.writeParentChunk(block2Len);

        return writtenData;
      }

      return payloadEntryWriter.writeDataChunk(Chunk.dataChunk(0, read, chunk.array()));
    } catch (InterruptedIOException ex) {

      this.abortionToken.abort();

      throw new PayloadInterruptedException(ex);
    } catch (IOException ex) {

      this.abortionToken.abort(ex);

      throw new PayloadProduceException(ex);
    }
  }

  @Override
  public void entryCorrupt(int currentItemId) {

    // Unlike an unchanged entry, a corrupt or stopped entry is also reported to the missing-entry
    // tracker.
    this.missingEntryTracker.entryCorrupt(currentItemId);

    revertEntry();
  }

  @Override
  public void entryStopped(int currentItemId) {

    this.missingEntryTracker.entryStopped(currentItemId);

    revertEntry();
  }

  @Override
  public void entryUnchanged(
      int accountId, Thumbprint thumbprint, HardLinkTracker hardLinkTracker) {

    // The method only reverts the started entry, and the tracker is not notified.
    revertEntry();
  }
}
