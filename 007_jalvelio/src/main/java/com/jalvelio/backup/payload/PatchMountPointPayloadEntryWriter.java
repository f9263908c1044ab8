/*
 * Writes one backup entry as a patch against an earlier backup, or as a full entry when the
 * previous thumbprint is missing, none or embedded. Each incoming chunk holds up to two blocks
 * whose footprints are compared with the previous ones: matching blocks become parent references
 * and changed blocks are written as data. All output goes through the inherited
 * payloadEntryWriter, and I/O failures are recorded on the inherited failureToken before being
 * rethrown unchecked.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.backup.PayloadProduceException;
import com.jalvelio.backup.patching.HardLinkTracker;
import com.jalvelio.backup.statistics.BackupPerformance;
import com.jalvelio.backup.statistics.Tracker;
import com.jalvelio.common.FailureToken;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.Hash;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.datapack.compression.Chunk;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class PatchMountPointPayloadEntryWriter extends AbstractMountPointPayloadEntryWriter {
    private final FullPayloadEntryFactory fullPayloadEntryFactory;
    private final PatchPayloadEntryFactory patchPayloadEntryFactory;
    private final MissingEntryTracker missingEntryTracker;
    private final BackupPerformance backupPerformance;

    public PatchMountPointPayloadEntryWriter(
            boolean primary,
            UUID payloadId,
            FullPayloadEntryFactory fullPayloadEntryFactory,
            PatchPayloadEntryFactory patchPayloadEntryFactory,
            MountPointPayloadWriter payloadWriter,
            MissingEntryTracker missingEntryTracker,
            FailureToken failureToken,
            BackupPerformance backupPerformance
    ) {
        super(primary, payloadId, payloadWriter, failureToken);
        this.fullPayloadEntryFactory = fullPayloadEntryFactory;
        this.patchPayloadEntryFactory = patchPayloadEntryFactory;
        this.missingEntryTracker = missingEntryTracker;
        this.backupPerformance = backupPerformance;
    }

    @Override
    protected PatchPayloadEntryWriter createPayloadEntryWriter(int currentItemId, Thumbprint patchThumbprint)
            throws IOException {
        // A null thumbprint is treated like a none or embedded one: there is nothing to patch
        // against, so a full entry is started instead.
        if (patchThumbprint == null || patchThumbprint.isNoneOrEmbedded()) {
            // patch mount point should switch to full backups for this
            return fullPayloadEntryFactory.startFullPayloadEntry(currentItemId);
        } else {
            HashType type = patchThumbprint.getHash().getType();
            // Only MD5, SHA256 and compound hashes can be patched; any other type fails here with
            // IllegalStateException before an entry is started.
            Preconditions.checkState(type == HashType.MD5 || type == HashType.SHA256 || type == HashType.COMPOUND,
                    "unsupported hash type: {}", type);
            return patchPayloadEntryFactory.startPatchPayloadEntry(currentItemId, patchThumbprint);
        }
    }

    /**
     * A missing previous footprint never matches, so a block with no history is always written as
     * data rather than referenced.
     */
    private boolean fpEq(Hash fp, byte[] oldFp)
    {
        return oldFp != null && Arrays.equals(fp.getData(), oldFp);
    }

    @Override
    public int writeEntryData(int dataOffset, int dataLength, byte[] data) {
        // Patch output needs block footprints, so only the chunk-based overload below can be used;
        // raw byte writes are rejected.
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
            byte[] prevFootprint2
    ) {
        // Only bytes written as new data count toward the returned size, and parent references add
        // 0. For example, with block2Len 0 and footprint1 equal to prevFootprint1, only a parent
        // chunk of block1Len is written and 0 is returned.
        try (Tracker ignored = backupPerformance.track("writing output")) {
            if (block2Len == 0) {
                if (fpEq(footprint1, prevFootprint1)) {
                    payloadEntryWriter.writeParentChunk(block1Len);
                    return 0;
                } else {
                    return payloadEntryWriter.writeDataChunk(Chunk.dataChunk(0, block1Len, chunk.array()));
                }
            } else {
                // With two blocks, each footprint is checked on its own. If both match, one parent
                // chunk covers all read bytes. If one matches, that block is referenced and the
                // other is written. If neither matches, all read bytes are written as one data
                // chunk.
                if (fpEq(footprint1, prevFootprint1)) {
                    if (fpEq(footprint2, prevFootprint2)) {
                        payloadEntryWriter.writeParentChunk(read);
                        return 0;
                    } else {
                        payloadEntryWriter.writeParentChunk(block1Len);
                        return payloadEntryWriter.writeDataChunk(Chunk.dataChunk(32768, block2Len, chunk.array()));
                    }
                } else if (fpEq(footprint2, prevFootprint2)) {
                    int writtenData = payloadEntryWriter.writeDataChunk(Chunk.dataChunk(0, block1Len, chunk.array()));
                    payloadEntryWriter.writeParentChunk(block2Len);
                    return writtenData;
                } else {
                    return payloadEntryWriter.writeDataChunk(Chunk.dataChunk(0, read, chunk.array()));
                }
            }
        } catch (InterruptedIOException ex) {
            failureToken.fail(ex);
            throw new PayloadInterruptedException(ex);
        } catch (IOException ex) {
            failureToken.fail(ex);
            throw new PayloadProduceException(ex);
        }
    }

    @Override
    public boolean writeRequiresChunkForUnchangedEntries() {
        // Unchanged entries are handled by reverting the started entry, so this writer never needs
        // their chunk data.
        return false;
    }

    @Override
    public int entryCorrupt(int currentItemId) {
        // Corrupt and stopped entries are recorded in missingEntryTracker before the partly
        // written entry is reverted; unchanged entries are reverted without being recorded.
        missingEntryTracker.entryCorrupt(currentItemId);
        revertEntry();
        return 0;
    }

    @Override
    public int entryStopped(int currentItemId) {
        missingEntryTracker.entryStopped(currentItemId);
        revertEntry();
        return 0;
    }

    @Override
    public int entryUnchanged(int currentItemId, Thumbprint thumbprint, HardLinkTracker hardLinkTracker) {
        revertEntry();
        return 0;
    }
}
