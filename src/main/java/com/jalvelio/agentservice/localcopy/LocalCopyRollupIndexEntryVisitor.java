/*
 * Copies the data of indexed items into a mount point payload during a local copy rollup, and
 * records each outcome on a RollupMountResult. For each entry, visit takes one path. Items whose
 * data is self-contained are skipped. Items passing the global threshold test are only checked for
 * a file in global storage. Hard links already written become reference entries. Everything else
 * is streamed chunk by chunk from the RestoreItemDataLookup into a new payload entry. Two pieces
 * of hard-link state persist across calls: links whose data failed, so later links to them fail
 * too, and a registry of links already written, whose payload references later links reuse.
 */
package com.jalvelio.agentservice.localcopy;

import com.jalvelio.backup.BackupMetadata;
import com.jalvelio.backup.patching.HardLinkRegistry;
import com.jalvelio.backup.patching.HardLinkTracker;
import com.jalvelio.backup.patching.HardLinkValue;
import com.jalvelio.backup.patching.PatcherHardLinkTracker;
import com.jalvelio.backup.payload.MountPointPayloadEntryWriter;
import com.jalvelio.backup.payload.MountPointPayloadWriter;
import com.jalvelio.backup.payload.Payloads;
import com.jalvelio.backup.snapshot.GlobalContainerFunctions;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.TreePath;
import com.jalvelio.datapack.compression.Chunk;
import com.jalvelio.disk.win32.Win32HardLink;
import com.jalvelio.index.AbstractIndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.payload.PayloadEntryHeader;
import com.jalvelio.restore.RestoreItemData;
import com.jalvelio.restore.RestoreItemDataCorruptedException;
import com.jalvelio.restore.RestoreItemDataLookup;
import com.jalvelio.restore.RestoreItemDataMissingException;
import com.jalvelio.restore.RestoreItemDataReadException;
import com.jalvelio.scan.HardLink;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LocalCopyRollupIndexEntryVisitor extends AbstractIndexEntryVisitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyRollupIndexEntryVisitor.class);

    /**
     * Both 64 KiB buffers are reused for every entry: copyChunkBuffer receives chunks read from
     * the lookup, and outputChunkBuffer backs the ChunkDataOutputBuffer that writes them out, so a
     * visitor must handle one entry at a time.
     */
    private final ByteBuffer outputChunkBuffer = ByteBuffer.allocate(65536);
    private final ByteBuffer copyChunkBuffer = ByteBuffer.allocate(65536);
    /**
     * Hard links whose data could not be located or read; later items with the same link that
     * reach the hard-link check in visit are reported as failed instead of being read.
     */
    private final Set<HardLink> missingHardLinks;
    /**
     * Hard links whose data has been fully written, filled by HardLinkTracker.commit in process; a
     * later item with the same link is written as a reference to the stored payload references.
     */
    private final HardLinkRegistry hardLinkRegistry;
    private final RollupMountResult mountResult;
    private final MountPointPayloadWriter payloadWriter;
    private final IssueHandler issueHandler;
    private final StringResource strRes;
    private final GlobalContainerFunctions globalContainerFunctions;
    private final Path globalPath;
    private final RestoreItemDataLookup restoreItemDataLookup;
    private final BackupMetadata backupMetadata;

    /**
     * Checked before any data is read; while true, visit and consumeEntry return without touching
     * the lookup.
     */
    private boolean depleted = false;

    LocalCopyRollupIndexEntryVisitor(
        GlobalContainerFunctions globalContainerFunctions,
        Path globalPath,
        RollupMountResult mountResult,
        MountPointPayloadWriter payloadWriter,
        IssueHandler issueHandler,
        StringResource strRes,
        RestoreItemDataLookup restoreItemDataLookup,
        BackupMetadata backupMetadata
    ) {
        this.globalContainerFunctions = globalContainerFunctions;
        this.globalPath = globalPath;
        this.restoreItemDataLookup = restoreItemDataLookup;
        this.backupMetadata = backupMetadata;
        this.missingHardLinks = Sets.newHashSet();
        this.hardLinkRegistry = new HardLinkRegistry();
        this.mountResult = mountResult;
        this.payloadWriter = payloadWriter;
        this.issueHandler = issueHandler;
        this.strRes = strRes;
    }

    /**
     * Builds an error issue whose arguments are the item's full path and the cause's message, and
     * logs it with the stack trace; callers still pass the result to issueHandler.
     */
    private Issue newError(String key, TreePath itemPath, Exception cause) {
        Issue issue = Issue.error(key, new String[]{itemPath.getFullPath(File.separator), cause.getMessage()});
        LOGGER.error(issue.format(this.strRes), cause);
        return issue;
    }

    @Override
    public void visit(IndexItemCommonEntry item) {
        // Self-contained items need no data copy, so nothing is written or counted for them.
        if (Payloads.isDataSelfContained(item.getThumbprint())) {
            return;
        }

        ExtraMap extraMap = item.getExtra();

        // For a hard link, a PatcherHardLinkTracker records the written entry so it can be
        // committed to the registry; other items use HardLinkTracker.NULL.
        Optional<HardLink> hardLink = Win32HardLink.from(extraMap);
        HardLinkTracker hardLinkTracker = hardLink.isPresent() ? new PatcherHardLinkTracker(hardLink.get()) : HardLinkTracker.NULL;
        MountPointPayloadEntryWriter entryWriter = this.payloadWriter.createEntryWriter(item.getThumbprint().getSize(), OptionalInt.empty());
        try {
            // Data for items passing the global threshold lives in global storage, at a path
            // derived from the thumbprint's hash; nothing is copied, only the file's presence is
            // checked and its size counted as copied.
            if (this.backupMetadata.getGlobalThreshold().test(item.getThumbprint())) {
                Path path = this.globalContainerFunctions.computeGlobalPath(this.globalPath, this.globalContainerFunctions.computeGlobalHash(item.getThumbprint()));
                if (path.toFile().exists()) {
                    this.mountResult.itemDataCopied(item.getThumbprint().getSize());
                } else {
                    // Recording the link here lets later items sharing it fail at the missing-link
                    // check.
                    hardLink.ifPresent(this.missingHardLinks::add);
                    this.processMissingEntry(item, entryWriter, new IOException(this.strRes.getString("localcopy.could.not.locate.file.in.global.storage")));
                }
                return;
            }

            // The missing check comes first, so a link whose data failed is never turned into a
            // reference entry.
            if (hardLink.isPresent()) {
                if (this.missingHardLinks.contains(hardLink.get())) {
                    this.processMissingEntry(item, entryWriter, new IOException(this.strRes.getString("localcopy.could.not.process.missing.hardlink")));
                    return;
                }
                else if (this.hardLinkRegistry.has(hardLink.get())) {
                    // The item's data is read and discarded, and then a reference is written
                    // instead of copying the same bytes again.
                    this.consumeEntry(item);
                    this.processHardLink(item, this.hardLinkRegistry.get(hardLink.get()));
                    return;
                }
            }

            if (this.depleted) {
                return;
            }

            this.readEntry(item, entryWriter, hardLinkTracker);
        }
        catch (IOException | RestoreItemDataReadException | RestoreItemDataMissingException e) {
            // Any read or lookup failure marks the hard link missing, so later items with the same
            // link are reported failed rather than referenced.
            hardLink.ifPresent(this.missingHardLinks::add);
            this.processMissingEntry(item, entryWriter, e);
        }
    }

    private void readEntry(IndexItemCommonEntry item, MountPointPayloadEntryWriter entryWriter, HardLinkTracker hardLinkTracker) throws IOException, RestoreItemDataReadException, RestoreItemDataMissingException {
        RestoreItemData restoreItemData = this.restoreItemDataLookup.get(item.getId(), item.getThumbprint(), 0L, 0L);
        this.process(entryWriter, hardLinkTracker, item, restoreItemData);
    }

    private void processMissingEntry(IndexItemCommonEntry item, MountPointPayloadEntryWriter entryWriter, Exception e) {
        int itemId = item.getId();
        Thumbprint thumbprint = item.getThumbprint();
        this.issueHandler.handle(this.newError("localcopy.rollup.could.not.rollup.entry.0.1", item.getPath(), e));
        // The whole size is counted as unprocessed; for example, a 4096-byte item yields
        // itemFailed(0, 4096).
        this.mountResult.itemFailed(0L, thumbprint.getSize());
        entryWriter.entryCorrupt(itemId);
    }

    private void processHardLink(IndexItemCommonEntry item, HardLinkValue hardLinkValue) throws IOException {
        MountPointPayloadWriter writer = this.payloadWriter;
        // Counts the scanned size, not the thumbprint size, as copied, even though only references
        // are written.
        writer.writeReferenceEntry(item.getId(), hardLinkValue.getPayloadReferences());
        this.mountResult.itemDataCopied(item.getScannedSize());
        this.mountResult.itemCompleted();
    }

    private void consumeEntry(IndexItemCommonEntry item) throws IOException, RestoreItemDataReadException, RestoreItemDataMissingException {
        if (this.depleted) {
            return;
        }
        RestoreItemData restoreItemData = this.restoreItemDataLookup.get(item.getId(), item.getThumbprint(), 0L, 0L);
        restoreItemData.consumeFully();
    }

    private void process(MountPointPayloadEntryWriter entryWriter, HardLinkTracker hardLinkTracker, IndexItemCommonEntry indexEntry, RestoreItemData payloadEntry) {
        long uncompressedOffset = 0;
        Thumbprint thumbprint = indexEntry.getThumbprint();
        try {
            PayloadEntryHeader header = payloadEntry.header();
            PayloadEntryHeader.Type type = header.getType();
            // A MISSING header makes the entry's remaining data be consumed and the entry stopped
            // rather than marked corrupt, with no count on mountResult.
            if (type == PayloadEntryHeader.Type.MISSING) {
                payloadEntry.consumeFully();
                entryWriter.entryStopped(indexEntry.getId());
                return;
            }

            // The entry starts with Thumbprint.NONE; the real thumbprint is given only in
            // writeEntryEnd, once all data has been streamed.
            entryWriter.writeEntryStart(indexEntry.getId(), Thumbprint.NONE);

            try (ChunkDataOutputBuffer output = new ChunkDataOutputBuffer(this.outputChunkBuffer, entryWriter)) {
                Chunk chunk;
                // Chunks are read until an END chunk. Each DATA chunk is written through output
                // and other types are only logged, yet every chunk's length is counted as copied
                // and added to uncompressedOffset.
                while ((chunk = payloadEntry.readChunk(this.copyChunkBuffer)).getType() != Chunk.Type.END) {
                    Chunk.Type chunkType = chunk.getType();
                    int dataLength = chunk.getDataLength();
                    switch (chunkType) {
                        case DATA: {
                            output.write(chunk.getData(), chunk.getDataOffset(), dataLength);
                            break;
                        }
                        case PARENT: 
                        case HEARTBEAT: 
                        case ERROR: 
                        case END: {
                            LOGGER.error("Unexpected chunk type: " + chunkType);
                        }
                    }
                    this.mountResult.itemDataCopied(dataLength);
                    uncompressedOffset += dataLength;
                }
            }

            // The copied length must equal the thumbprint size, or Guava throws
            // IllegalStateException, which the catch below does not handle.
            Preconditions.checkState(uncompressedOffset == thumbprint.getSize(), "item {} copied size {} mismatch with expected size {}", indexEntry.getPath(), uncompressedOffset, thumbprint.getSize());
            entryWriter.writeEntryEnd(indexEntry.getId(), thumbprint, hardLinkTracker);
            // Committing stores this entry's payload references under its hard link, so later
            // items with the same link take the reference path in visit.
            hardLinkTracker.commit(this.hardLinkRegistry, thumbprint, -1L);
            this.mountResult.itemCompleted();
        }
        catch (IOException | RestoreItemDataReadException | RestoreItemDataCorruptedException e) {
            this.issueHandler.handle(this.newError("localcopy.rollup.could.not.rollup.entry.0.1", indexEntry.getPath(), e));
            // Splits the size at the failure point; for example, a 100-byte item failing after 40
            // bytes yields itemFailed(40, 60).
            this.mountResult.itemFailed(uncompressedOffset, thumbprint.getSize() - uncompressedOffset);
            entryWriter.entryCorrupt(indexEntry.getId());
        }
    }
}
