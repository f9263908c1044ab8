/*
 * Restores backed-up content by visiting a stream of index entries. A node entry is only recorded
 * in a path-keyed map, and its directory is created when the first item or link beneath it is
 * restored, or at its listing start marker when empty directories are requested. Items are routed
 * by hash type: embedded items write the hash's own bytes, and payload items stream data through a
 * deserializer into the item writer. Each outcome is tallied in the accumulator's execution
 * statistics and logged, and ordinary IOExceptions become warnings or per-entry errors. An
 * InterruptedIOException is escalated as a PayloadInterruptedException, and a node's end marker
 * removes it from the map and may write its final metadata.
 */
package com.jalvelio.restore;

import com.jalvelio.IOExceptionUtils;
import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.hash.Hash;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.common.TreePath;
import com.jalvelio.datapack.compression.Chunk;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.scan.ItemOutput;
import com.jalvelio.scan.ItemOutputPath;
import com.jalvelio.scan.ItemWriter;
import com.jalvelio.scan.LinkOutput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.NodeOutput;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.FileAlreadyExistsException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entries for a node must arrive in order: node entry, then listing start marker, then children,
 * then end marker. restoreNode reads the start marker's extra data, so a child visited before its
 * parent's start marker would find startMarkerEntry still null.
 */
public final class RestoreDataVisitor implements IndexEntryVisitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreDataVisitor.class);

    private final RestoreItemDataLookup restoreItemDataLookup;
    private final MountOutput mountOutput;
    private final RestoreAccumulator statistics;
    private final CancellationToken cancellationToken;
    private final StringResource strRes;
    private final RestoreItemDeserializer restoreItemDeserializer;
    private final boolean compareHash;
    private final boolean restoreExtra;
    private final boolean restoreEmpty;
    private final boolean overwrite;

    /**
     * Holds each node between its node entry and its end marker, keyed by the node's own path;
     * restoreParents looks up a child's parent here.
     */
    private final Map<TreePath, ActiveNode> activeNodes = Maps.newHashMap();

    RestoreDataVisitor(
            final RestoreItemDataLookup restoreItemDataLookup,
            final MountOutput mountOutput,
            final RestoreAccumulator accumulator,
            final CancellationToken cancellationToken,
            final StringResource strRes,
            final boolean compareHash,
            final boolean restoreExtra,
            final boolean restoreEmpty,
            final boolean overwrite) {
        this.restoreItemDataLookup = restoreItemDataLookup;
        this.mountOutput = mountOutput;
        this.statistics = accumulator;
        this.cancellationToken = cancellationToken;
        this.strRes = strRes;
        // The deserializer shares this visitor's cancellation token, lookup and accumulator, so
        // payload reads report into the same statistics and stop on the same cancellation.
        this.restoreItemDeserializer = new RestoreItemDeserializer(strRes, cancellationToken, restoreItemDataLookup, accumulator);
        this.compareHash = compareHash;
        this.restoreExtra = restoreExtra;
        this.restoreEmpty = restoreEmpty;
        this.overwrite = overwrite;
    }

    /**
     * InterruptedIOException is a subclass of IOException, so it must be caught first and
     * rethrown; otherwise a cancellation would be logged as a mere warning. Any other metadata
     * failure only adds a warning, and the directory stays counted as restored.
     */
    private void restoreMeta(final NodeOutput nodeOutput) throws InterruptedIOException {
        try {
            nodeOutput.writeMeta();
        } catch (final InterruptedIOException ex) {
            throw ex;
        } catch (final IOException ex) {
            statistics.getExecution().addWarning();
            LOGGER.warn(
                    strRes.format("restore.extra.data.failed", new Object[] {nodeOutput.getPath(), IOExceptionUtils.getReason(strRes, ex)}),
                    ex);
        }
    }

    /**
     * Reached only through restoreNodeFinal from the end-marker visit, after the node's children
     * have been visited; failures are downgraded to warnings in the same way as restoreMeta.
     */
    private void restoreFinalMeta(final NodeOutput nodeOutput) throws InterruptedIOException {
        try {
            nodeOutput.writeFinalMeta();
        } catch (final InterruptedIOException ex) {
            throw ex;
        } catch (final IOException ex) {
            statistics.getExecution().addWarning();
            LOGGER.warn(
                    strRes.format("restore.extra.data.failed", new Object[] {nodeOutput.getPath(), IOExceptionUtils.getReason(strRes, ex)}),
                    ex);
        }
    }

    /**
     * Entry point for files. It first filters by entry state, then creates any pending parent
     * directories, then dispatches on the hash type of the thumbprint.
     */
    public void visit(final IndexItemCommonEntry indexItemEntry) {
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(strRes.format("restoring", new Object[] {indexItemEntry.getPath().getDisplayPath(File.separator)}));
            }
            final Hash hash = indexItemEntry.getThumbprint().getHash();
            switch (indexItemEntry.getState()) {
            case ADDED_SCAN_ERROR:
            case UNCHANGED_SCAN_ERROR:
            case ADDED_PROCESS_ERROR:
            case CHANGED_PROCESS_ERROR:
                // An error state with no hash means no backup ever captured data for this item, so
                // it is reported as an error and nothing is created.
                if (hash.getType() == HashType.NONE) {
                    statistics.getExecution().addItemError(indexItemEntry.getPath());
                    LOGGER.error(strRes.format("item.could.not.be.restored", new Object[] {mountOutput.getItemOutputPath(indexItemEntry.getPath())
                            .getFinalTreePath()
                            .getDisplayPath(File.separator)}));
                    return;
                } else {
                    statistics.getExecution().addWarning();
                    LOGGER.warn(strRes.format(
                            "0.has.been.restored.from.an.older.backup",
                            new Object[] {mountOutput.getItemOutputPath(indexItemEntry.getPath()).getFinalTreePath().getDisplayPath(File.separator)}));
                }
                break;
            // Storage-server errors are always skipped, and the item's size is added to the
            // skipped total.
            case SERVER_ERROR:
                statistics.getExecution().addItemError(indexItemEntry.getPath());
                statistics.getExecution().addSkippedItem(indexItemEntry.getThumbprint().getSize());
                LOGGER.error(strRes.format(
                        "an.error.has.been.encountered.with.this.item.on.the.storageserver",
                        new Object[] {mountOutput.getItemOutputPath(indexItemEntry.getPath()).getFinalTreePath().getDisplayPath(File.separator)}));
                return;
            default:
                break;
            }
            // Parents are created only now, after the state checks, so a skipped item never causes
            // an empty directory to appear.
            restoreParents(indexItemEntry);
            switch (hash.getType()) {
            // An entry with no hash and a non-error state creates no file and returns quietly.
            case NONE:
                return;
            case EMBEDDED:
                restoreEmbeddedItem(indexItemEntry, hash);
                return;
            case MD5:
            case SHA256:
            case COMPOUND:
                restorePayloadItem(indexItemEntry, hash);
                return;
            default:
                break;
            }
            // Reached only for a hash type not listed in the switch above.
            throw new IllegalStateException("unknown hash type: " + hash.getType());
        } catch (final InterruptedIOException ex) {
            // The visitor interface methods do not declare checked exceptions, so interruption is
            // rethrown wrapped in the unchecked PayloadInterruptedException.
            throw new PayloadInterruptedException(ex);
        }
    }

    /**
     * Returns null whenever the item must be skipped, and callers test for null. When overwrite is
     * false and the target exists, the item gets a warning and its size is counted as skipped. Any
     * other failure to create counts as an item error.
     */
    private ItemWriter createItemWriter(final IndexItemCommonEntry indexItemEntry, final ItemOutput itemOutput) throws InterruptedIOException {
        try {
            return itemOutput.createWriter(overwrite);
        } catch (final FileAlreadyExistsException ex) {
            LOGGER.warn(
                    strRes.format(
                            "this.item.already.exists.skipping",
                            new Object[] {itemOutput.getOutputPath().getFinalTreePath().getDisplayPath(File.separator)}));
            statistics.getExecution().addWarning();
            statistics.getExecution().addSkippedItem(indexItemEntry.getThumbprint().getSize());
            return null;
        } catch (final InterruptedIOException ex) {
            throw ex;
        } catch (final IOException e) {
            logError(itemOutput, e);
            statistics.getExecution().addItemError(indexItemEntry.getPath());
            statistics.getExecution().addSkippedItem(indexItemEntry.getThumbprint().getSize());
            return null;
        }
    }

    private void logError(final ItemOutput itemOutput, final IOException e) {
        // Only the choice of message key depends on whether the exception text contains the
        // bracketed code; a null message falls back to the general key.
        final boolean privilegeError = e.getMessage() != null && e.getMessage().contains("[1314]");
        final String key = privilegeError ? "this.item.could.not.be.created.privilege.skipping" : "this.item.could.not.be.created.skipping";
        LOGGER.error(strRes.format(
                key,
                new Object[] {itemOutput.getOutputPath().getFinalTreePath().getDisplayPath(File.separator), IOExceptionUtils.getReason(strRes, e)}),
                e);
    }

    /**
     * Embedded items need no data lookup because their bytes live in the hash itself. Steps run in
     * order: cancellation check, start, write the whole byte array, commit, close the data writer,
     * then postClose.
     */
    private void restoreEmbeddedItem(final IndexItemCommonEntry item, final Hash hash) throws InterruptedIOException {
        final ItemOutputPath itemPath = mountOutput.getItemOutputPath(item.getPath());
        final ItemOutput itemOutput = mountOutput
                .createItem(itemPath, item.getThumbprint().getSize(), item.getDataFormat(), item.getLastModified(), item.getExtra(), restoreExtra);
        final ItemWriter writer = createItemWriter(item, itemOutput);
        if (writer == null) {
            return;
        }
        // startCurrent is paired with resetCurrent in the finally block, so the in-progress marker
        // is cleared even when writing fails.
        statistics.getExecution().startCurrent(item.getPath(), item.getThumbprint().getSize());
        try {
            try (ItemWriter resourceWriter = writer) {
                if (cancellationToken.isCancelled()) {
                    throw new RestoreCancelledException(strRes, cancellationToken);
                }
                resourceWriter.start();
                try (RestoreDataWriter restoreDataWriter = createRestoreDataWriter(resourceWriter)) {
                    // With offset 0 the whole of hash.getData() is written; for example, a 12-byte
                    // array yields one or more writer calls totalling 12 bytes.
                    restoreDataWriter.write(hash.getData(), 0);
                    restoreDataWriter.commit();
                }
                // postClose runs after the inner try-with-resources has already closed the writer
                // through RestoreDataWriter.
                restoreItemMetaPostClose(writer, item.getPath());
            } finally {
                statistics.getExecution().resetCurrent();
            }
            // Counted as restored only if no exception escaped the block above; a postClose
            // failure only warns, so it still counts.
            statistics.getExecution().addItem(item.getPath(), item.getThumbprint().getSize());
            LOGGER.info(strRes.format(
                    "restored",
                    new Object[] {itemOutput.getOutputPath().getFinalTreePath().getDisplayPath(File.separator)}));
        } catch (final FileAlreadyExistsException ex) {
            LOGGER.warn(strRes.format("this.item.already.exists.skipping", new Object[] {itemOutput.getOutputPath().getFinalTreePath().getDisplayPath(
                    File.separator)}));
            statistics.getExecution().addWarning();
            statistics.getExecution().addSkippedItem(item.getThumbprint().getSize());
        } catch (final InterruptedIOException ex) {
            throw ex;
        } catch (final IOException ex) {
            LOGGER.error(strRes.format(
                    "could.not.restore.item.0.1",
                    new Object[] {itemOutput.getOutputPath().getFinalTreePath().getDisplayPath(File.separator), ex.getMessage()}),
                    ex);
            statistics.getExecution().addItemError(item.getPath());
            statistics.getExecution().addSkippedItem(item.getThumbprint().getSize());
        }
    }

    /**
     * The method reference to addCurrentPosition serves as the BytesWrittenStatistics callback, so
     * every partial write moves the current-item progress forward.
     */
    private RestoreDataWriter createRestoreDataWriter(final ItemWriter itemWriter) {
        return new RestoreDataWriter(
                strRes,
                cancellationToken,
                statistics.getExecution()::addCurrentPosition,
                itemWriter);
    }

    /**
     * A failure while closing is attached to the primary exception as suppressed, so it neither
     * replaces nor hides the original error.
     */
    private void closeWriterAfterIOException(final ItemWriter writer, final IOException primary) {
        try {
            writer.close();
        } catch (final IOException suppressed) {
            primary.addSuppressed(suppressed);
        }
    }

    /**
     * Returns an empty Optional when createItemWriter returned null or start failed. On a start
     * failure the writer is closed here, because the caller never receives it and so cannot close
     * it.
     */
    private Optional<ItemWriter> startedWriter(final IndexItemCommonEntry indexItemEntry, final ItemOutput itemOutput) throws InterruptedIOException {
        final ItemWriter writer = createItemWriter(indexItemEntry, itemOutput);
        if (writer != null) {
            try {
                writer.start();
            } catch (final InterruptedIOException e) {
                closeWriterAfterIOException(writer, e);
                throw e;
            } catch (final IOException e) {
                closeWriterAfterIOException(writer, e);
                logError(itemOutput, e);
                statistics.getExecution().addItemError(indexItemEntry.getPath());
                statistics.getExecution().addSkippedItem(indexItemEntry.getThumbprint().getSize());
                return Optional.empty();
            }
        }
        return Optional.ofNullable(writer);
    }

    /**
     * Unlike the embedded path, the writer is already started before the try-with-resources takes
     * ownership of it. Any IOException other than interruption turns into an item error plus a
     * skipped size.
     */
    private void restorePayloadItem(final IndexItemCommonEntry item, final Hash hash) throws InterruptedIOException {
        final ItemOutputPath itemPath = mountOutput.getItemOutputPath(item.getPath());
        final ItemOutput itemOutput = mountOutput
                .createItem(itemPath, item.getThumbprint().getSize(), item.getDataFormat(), item.getLastModified(), item.getExtra(), restoreExtra);
        // The lookup is checked before a writer is created, so a missing data source leaves no
        // empty file behind.
        if (restoreItemDataLookup.isOpen() == false) {
            statistics.getExecution().addItemError(item.getPath());
            LOGGER.error(strRes.format("this.item.cannot.be.restored.no.data.available",
                    new Object[] {itemPath.getFinalTreePath().getDisplayPath(File.separator)}));
            return;
        }
        final Optional<ItemWriter> itemWriter = startedWriter(item, itemOutput);
        if (itemWriter.isPresent()) {
            statistics.getExecution().startCurrent(item.getPath(), item.getThumbprint().getSize());
            try {
                try (ItemWriter resourceWriter = itemWriter.get()) {
                    if (cancellationToken.isCancelled()) {
                        throw new RestoreCancelledException(strRes, cancellationToken);
                    }
                    try (RestoreDataWriter restoreDataWriter = createRestoreDataWriter(resourceWriter)) {
                        // The digest is null when hash comparison is off or the algorithm is
                        // unavailable, and the deserializer receives it as given.
                        final MessageDigest entryDigest = createDigest(hash);
                        restoreItemDeserializer.deserialize(restoreDataWriter, item, hash, entryDigest, itemOutput);
                    }
                    restoreItemMetaPostClose(resourceWriter, item.getPath());
                } finally {
                    statistics.getExecution().resetCurrent();
                }
            } catch (final InterruptedIOException e) {
                throw e;
            } catch (final IOException e) {
                LOGGER.error(strRes.format(
                        "could.not.restore.item.0.1",
                        new Object[] {itemPath.getFinalTreePath().getDisplayPath(File.separator), e.getMessage()}),
                        e);
                statistics.getExecution().addItemError(item.getPath());
                statistics.getExecution().addSkippedItem(item.getThumbprint().getSize());
            }
        }
    }

    /**
     * A failure here only warns. The item has already been written, so callers still count it as
     * restored.
     */
    private void restoreItemMetaPostClose(final ItemWriter writer, final TreePath path) {
        try {
            writer.postClose();
        } catch (final InterruptedIOException ex) {
            // This method declares no checked exceptions, so interruption is wrapped directly
            // rather than rethrown to the caller.
            throw new PayloadInterruptedException(ex);
        } catch (final IOException ex) {
            statistics.getExecution().addWarning();
            LOGGER.warn(
                    strRes.format("restore.extra.data.failed", new Object[] {path.getDisplayPath(File.separator), IOExceptionUtils.getReason(strRes, ex)}),
                    ex);
        }
    }

    /**
     * Returns a digest only when compareHash is set. checkArgument then requires a COMPOUND hash:
     * an MD5 or SHA256 item throws IllegalArgumentException, which is not an IOException and so
     * passes through the callers' catch blocks.
     */
    private MessageDigest createDigest(final Hash hash) {
        if (compareHash) {
            Preconditions.checkArgument(hash.getType() == HashType.COMPOUND, "Thumb print hash type expected to be of type {}", hash.getType());
            try {
                return MessageDigest.getInstance(hash.getType().algorithm);
            } catch (final NoSuchAlgorithmException ex) {
                // An unavailable algorithm is only warned about, and null is returned.
                LOGGER.warn(strRes.format("unknown.hash.algorithm", new Object[] {hash}), ex);
            }
        }
        return null;
    }

    /**
     * Wraps an ItemWriter. Each write call loops until every requested byte is accepted, reports
     * each partial count to the statistics callback, and checks for cancellation after every
     * partial write.
     */
    static class RestoreDataWriter implements Closeable {
        private final StringResource strRes;
        private final CancellationToken cancellationToken;
        private final BytesWrittenStatistics bytesWrittenStatistics;
        private final ItemWriter writer;

        RestoreDataWriter(final StringResource strRes, final CancellationToken cancellationToken, final BytesWrittenStatistics bytesWrittenStatistics,
                final ItemWriter writer) {
            this.strRes = strRes;
            this.cancellationToken = cancellationToken;
            this.bytesWrittenStatistics = bytesWrittenStatistics;
            this.writer = writer;
        }

        ItemOutputPath getPath() {
            return writer.getPath();
        }

        void write(final Chunk chunk) throws IOException {
            write(chunk.getData(), chunk.getDataOffset(), chunk.getDataLength());
        }

        /**
         * Writes from offset to the end of the array; for a 10-byte array with offset 4,
         * lengthToWrite is 6.
         */
        void write(final byte[] data, final int offset) throws IOException {
            final int lengthToWrite = data.length - offset;
            write(data, offset, lengthToWrite);
        }

        /**
         * The writer may accept fewer bytes than requested. For example, with length 100, a first
         * call returning 60 leaves offset 60 and length 40, and a second call returning 40 ends
         * the loop.
         */
        void write(final byte[] data, int offset, int length) throws IOException {
            while (length > 0) {
                final int wrote = writer.write(data, offset, length);
                offset += wrote;
                length -= wrote;
                bytesWrittenStatistics.addBytesWritten(wrote);
                // Cancellation is checked after bytes are counted, so progress already reflects
                // the partial data when RestoreCancelledException is thrown.
                if (cancellationToken.isCancelled()) {
                    throw new RestoreCancelledException(strRes, cancellationToken);
                }
            }
        }

        void commit() throws IOException {
            writer.commit();
        }

        @Override
        public void close() throws IOException {
            writer.close();
        }

        /**
         * Receives the byte count of each individual writer call, not a running total.
         */
        interface BytesWrittenStatistics {
            void addBytesWritten(int value);
        }
    }

    /**
     * Links follow the same logging and interruption-wrapping pattern as items, and delegate the
     * actual work to visitNodeLink.
     */
    public void visit(final IndexLinkCommonEntry entry) {
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(strRes.format("restoring", new Object[] {entry.getPath().getDisplayPath(File.separator)}));
            }
            visitNodeLink(entry);
        } catch (final InterruptedIOException ex) {
            throw new PayloadInterruptedException(ex);
        }
    }

    private void visitNodeLink(final IndexLinkCommonEntry entry) throws InterruptedIOException {
        final IndexEntryState state = entry.getState();
        // Unlike items, a link with a scan error has no older copy to fall back on, so it is
        // always counted as an error and skipped.
        if (state == IndexEntryState.ADDED_SCAN_ERROR || state == IndexEntryState.UNCHANGED_SCAN_ERROR) {
            statistics.getExecution().addNodeLinkError(entry.getPath());
            statistics.getExecution().addSkippedNodeLink();
            LOGGER.error(strRes.format(
                    "this.node.link.has.not.been.backed.up.and.cannot.be.restored",
                    new Object[] {mountOutput.getNodeOutputPath(entry.getPath())}));
            return;
        }
        restoreParents(entry);
        // An empty Optional means the mount output produced no link to create; nothing is created
        // or counted.
        final Optional<LinkOutput> linkOptional = mountOutput.createNodeLink(entry.getPath(), entry.getLastModified(), entry.getExtra(), restoreExtra);
        if (linkOptional.isPresent()) {
            processLink(entry, linkOptional.get());
        }
    }

    /**
     * Mirrors processNode. An existing target without overwrite gives a warning and a skip, and
     * other IOExceptions count as link errors.
     */
    private void processLink(final IndexLinkCommonEntry entry, final LinkOutput link) throws InterruptedIOException {
        try {
            link.create(overwrite);
            statistics.getExecution().addNodeLink(entry.getPath());
            LOGGER.info(strRes.format("restored", new Object[] {link.getOutputPath().getDisplayPath(File.separator)}));
        } catch (final FileAlreadyExistsException ex) {
            statistics.getExecution().addWarning();
            statistics.getExecution().addSkippedNodeLink();
            LOGGER.warn(strRes.format(
                    "this.node.link.already.exists.skipping",
                    new Object[] {link.getOutputPath().getDisplayPath(File.separator)}));
        } catch (final InterruptedIOException ex) {
            throw ex;
        } catch (final IOException ex) {
            statistics.getExecution().addNodeLinkError(entry.getPath());
            statistics.getExecution().addSkippedNodeLink();
            LOGGER.error(strRes.format(
                    "could.not.restore.node.link.for",
                    new Object[] {link.getOutputPath().getDisplayPath(File.separator), ex.getMessage()}),
                    ex);
        }
    }

    /**
     * Only the direct parent is looked up, but restoreNode calls back into this method for that
     * node's own entry, so pending ancestors are created top-down. Example: for a/b/c.txt with a
     * and b both pending, c triggers restoreNode(b), which first triggers restoreNode(a), so a is
     * created before b. A parent absent from the map, or already processed, triggers nothing.
     */
    private void restoreParents(final IndexEntry child) throws InterruptedIOException {
        final Optional<TreePath> parent = child.getPath().getParent();
        if (parent.isPresent()) {
            final ActiveNode activeNode = activeNodes.get(parent.get());
            if (activeNode != null && activeNode.processed == false) {
                restoreNode(activeNode);
            }
        }
    }

    /**
     * Checks cancellation before each directory, so a long chain of ancestors can be stopped
     * between levels.
     */
    private void restoreNode(final ActiveNode activeNode) throws InterruptedIOException {
        if (cancellationToken.isCancelled()) {
            throw new RestoreCancelledException(strRes, cancellationToken);
        }
        restoreParents(activeNode.nodeEntry);
        final TreePath nodePath = activeNode.nodeEntry.getPath();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(strRes.format("restoring", new Object[] {nodePath.getDisplayPath(File.separator)}));
        }
        final IndexEntryState state = activeNode.nodeEntry.getState();
        // A node with a scan error is still created, but only with a warning that its contents
        // come from an older backup.
        if (state == IndexEntryState.UNCHANGED_SCAN_ERROR || state == IndexEntryState.ADDED_SCAN_ERROR) {
            statistics.getExecution().addWarning();
            LOGGER.warn(strRes.format("0.has.been.restored.from.an.older.backup", new Object[] {mountOutput.getNodeOutputPath(nodePath)}));
        }
        final Optional<NodeOutput> nodeOptional =
                mountOutput.createNode(nodePath, nodePath, activeNode.nodeEntry.getLastModified(), activeNode.startMarkerEntry.getExtra(), restoreExtra);
        try {
            if (nodeOptional.isPresent()) {
                processNode(activeNode, nodePath, nodeOptional.get());
            }
        } finally {
            // processed is set in the finally block, so a node whose creation failed or was
            // skipped is not retried by each later child.
            activeNode.processed = true;
        }
    }

    /**
     * A node that already exists is marked with exists = true. The end-marker visit then skips
     * final metadata unless overwrite is set.
     */
    private void processNode(final ActiveNode activeNode, final TreePath nodePath, final NodeOutput node) throws InterruptedIOException {
        try {
            node.create(overwrite);
            statistics.getExecution().addNode(nodePath);
            restoreMeta(node);
        } catch (final FileAlreadyExistsException ex) {
            statistics.getExecution().addWarning();
            statistics.getExecution().addSkippedNode();
            LOGGER.warn(strRes.format("this.directory.already.exists.skipping", new Object[] {node.getPath()}));
            activeNode.exists = true;
        } catch (final InterruptedIOException ex) {
            throw ex; // rethrow
        } catch (final IOException ex) {
            statistics.getExecution().addNodeError(nodePath);
            statistics.getExecution().addSkippedNode();
            LOGGER.error(strRes.format("could.not.restore.directory.for", new Object[] {node.getPath(), ex.getMessage()}), ex);
        }
    }

    /**
     * Builds a fresh NodeOutput from the node entry, using the node entry's extra data rather than
     * the start marker's, and writes only the final metadata.
     */
    private void restoreNodeFinal(final IndexNodeCommonEntry entry) throws InterruptedIOException {
        final Optional<NodeOutput> node = mountOutput.createNode(entry.getPath(), entry.getPath(), entry.getLastModified(), entry.getExtra(), restoreExtra);
        if (node.isPresent()) {
            restoreFinalMeta(node.get());
        }
    }

    /**
     * Only records the node. Nothing touches disk until a child, an empty-directory start marker,
     * or the end marker needs it; a repeated path replaces the earlier record.
     */
    public void visit(final IndexNodeCommonEntry indexNodeEntry) {
        activeNodes.put(indexNodeEntry.getPath(), new ActiveNode(indexNodeEntry));
    }

    /**
     * A start marker with no recorded node is ignored. With restoreEmpty the directory is created
     * immediately, so it appears even if no children follow.
     */
    @Override
    public void visit(final IndexNodeListingStartMarkerEntry entry) {
        try {
            final ActiveNode node = activeNodes.get(entry.getPath());
            if (node != null) {
                node.startMarkerEntry = entry;
                if (restoreEmpty) {
                    restoreNode(node);
                }
            }
        } catch (final InterruptedIOException ex) {
            throw new PayloadInterruptedException(ex);
        }
    }

    /**
     * All directory work is tied to the node entry, the start marker and the end marker, so this
     * marker carries nothing to act on.
     */
    @Override
    public void visit(final IndexNodeListingEndMarkerEntry entry) {
        // ignore
    }

    /**
     * A node that was never processed, because it had no restored children and restoreEmpty was
     * off, is dropped here without touching disk.
     */
    @Override
    public void visit(final IndexNodeEndMarkerEntry entry) {
        final ActiveNode node = activeNodes.remove(entry.getPath());
        // Final metadata is written only if the directory was processed and not found already
        // existing, or processed with overwriting allowed. Removing the node first means later
        // children of this path no longer trigger restoreNode.
        if (null != node && node.processed && (node.exists == false || overwrite)) {
            try {
                restoreNodeFinal(node.nodeEntry);
            } catch (final InterruptedIOException ex) {
                throw new PayloadInterruptedException(ex);
            }
        }
    }

    /**
     * Per-node state held only between the node entry and the end marker visits for the same path.
     */
    private static class ActiveNode {

        final IndexNodeCommonEntry nodeEntry;
        /**
         * Null until the matching listing start marker is visited.
         */
        IndexNodeListingStartMarkerEntry startMarkerEntry;
        /**
         * Set only when node creation hit FileAlreadyExistsException.
         */
        boolean exists;
        /**
         * True once restoreNode has run for this node, whether or not creation succeeded.
         */
        boolean processed;

        ActiveNode(final IndexNodeCommonEntry nodeEntry) {
            this.nodeEntry = nodeEntry;
        }
    }
}
