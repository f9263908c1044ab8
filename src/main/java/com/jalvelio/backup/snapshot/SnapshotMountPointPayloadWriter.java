/*
 * Writes the payload entries of one mount point into a container PayloadWriter and an index
 * PayloadWriter. For each entry, createEntryWriter picks a global container writer, a full writer
 * or a patch writer. Those entry writers share the missing-entry tracker and call back into
 * startFullPayloadEntry or startPatchPayloadEntry, which start entries on the shared container
 * writer. writeEndOfEntries terminates both payloads and then flushes the missing list. On a local
 * backup, I/O failures during close become an abort rather than an exception.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.payload.AbstractMountPointPayloadWriter;
import com.jalvelio.backup.payload.FullMountPointPayloadEntryWriter;
import com.jalvelio.backup.payload.MissingEntryTracker;
import com.jalvelio.backup.payload.MountPointPayloadEntryWriter;
import com.jalvelio.backup.payload.PatchMountPointPayloadEntryWriter;
import com.jalvelio.backup.payload.PatchPayloadEntryWriter;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.Closeables;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.snapshot.PayloadEntryReference;
import com.jalvelio.snapshot.PayloadWriter;
import com.google.common.collect.Lists;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapshotMountPointPayloadWriter extends AbstractMountPointPayloadWriter  {
    private static final Logger LOGGER = LoggerFactory.getLogger(SnapshotMountPointPayloadWriter.class);
    private final int maximumCopyBlockSize;
    private final PayloadWriter payloadIndexWriter;
    private final PayloadWriter payloadContainerWriter;
    private final RangeList.Query missingEntriesInCopy;
    private final MissingEntryTracker missingEntryTracker;
    private final AbortionToken abortionToken;
    private final MountPointPayloadEntryWriter.Type type;
    private final Optional<GlobalContainerService> globalContainerService;
    private final CancellationToken cancellationToken;

    public SnapshotMountPointPayloadWriter(PayloadWriter payloadIndexWriter, PayloadWriter payloadContainerWriter,
        RangeList.Query missingEntriesInCopy, MissingEntryTracker missingEntryTracker, AbortionToken abortionToken, MountPointPayloadEntryWriter.Type type, Optional<GlobalContainerService> globalContainerService,
        CancellationToken cancellationToken) {
        // Public construction always uses PatchPayloadEntryWriter.DEFAULT_MAX_COPY_BLOCK_SIZE; the
        // private constructor is the only way to set another value.
        this(payloadIndexWriter, payloadContainerWriter, PatchPayloadEntryWriter.DEFAULT_MAX_COPY_BLOCK_SIZE, missingEntriesInCopy, missingEntryTracker, abortionToken, type, globalContainerService, cancellationToken);
    }

    private SnapshotMountPointPayloadWriter(PayloadWriter payloadIndexWriter, PayloadWriter payloadContainerWriter,
        int maximumCopyBlockSize, RangeList.Query missingEntriesInCopy, MissingEntryTracker missingEntryTracker, AbortionToken abortionToken, MountPointPayloadEntryWriter.Type type, Optional<GlobalContainerService> globalContainerService,
        CancellationToken cancellationToken) {
        this.globalContainerService = globalContainerService;
        this.payloadIndexWriter = payloadIndexWriter;
        this.payloadContainerWriter = payloadContainerWriter;
        this.maximumCopyBlockSize = maximumCopyBlockSize;
        this.missingEntriesInCopy = missingEntriesInCopy;
        this.missingEntryTracker = missingEntryTracker;
        this.abortionToken = abortionToken;
        this.type = type;
        this.cancellationToken = cancellationToken;
    }

    private boolean isFull(OptionalInt baseItemId) {
        // An entry is written in full for any local backup, for an entry with no base item, or
        // when its base item is in the copy's missing list. For example, on a non-local backup
        // with base item 7 not listed the entry is patched, but with 7 listed it is written in
        // full.
        return type == MountPointPayloadEntryWriter.Type.LOCAL ||  !baseItemId.isPresent() || missingEntriesInCopy.contains(baseItemId.getAsInt());
    }

    @Override
    public MountPointPayloadEntryWriter createEntryWriter(long size, OptionalInt baseItemId) {

        // The global container service is consulted first. When its size check accepts the entry,
        // it takes the entry whether or not the entry would otherwise be full or patched.
        if(this.globalContainerService.isPresent() && this.globalContainerService.get().check(size)) {
            return this.globalContainerService.get().createMountPointEntryWriter(this.missingEntryTracker, this.abortionToken, this.type);
        }

        if(isFull(baseItemId)) {
            return new FullMountPointPayloadEntryWriter(this, this.missingEntryTracker, this.abortionToken, this.type);
        } else {
            return new PatchMountPointPayloadEntryWriter(this, this.missingEntryTracker, this.abortionToken, this.type);
        }
    }

    @Override
    protected PatchPayloadEntryWriter startFullPayloadEntry(int itemId) {

        // Full and patch entries differ only in how the container entry is started. Both use
        // DummyCapture, a disabled timeout and this writer's maximum copy block size.
        return new PatchPayloadEntryWriter(
            this.payloadContainerWriter,
            this.payloadContainerWriter.startFullPayloadEntry(itemId),
            DummyCapture.INSTANCE,
            TimeoutTimer.DISABLED,
            this.maximumCopyBlockSize);
    }

    @Override
    protected PatchPayloadEntryWriter startPatchPayloadEntry(int itemId, Thumbprint baseThumbprint) throws IOException {

        return new PatchPayloadEntryWriter(
            this.payloadContainerWriter,
            this.payloadContainerWriter.startPatchPayloadEntry(itemId, baseThumbprint),
            DummyCapture.INSTANCE,
            TimeoutTimer.DISABLED,
            this.maximumCopyBlockSize);
    }

    @Override
    public void writeThumbprintEntry(Thumbprint thumbprint) throws IOException {

    }

    @Override
    public void serviceHeartbeat() throws IOException {

    }

    @Override
    public void writeReferenceEntry(int itemId, Map<UUID, PayloadEntryReference> referencePayloads) throws IOException {
        // Only the reference for this writer's own payload id is written to the index; references
        // for other payloads in the map are ignored.
        if (referencePayloads.containsKey(this.getPayloadId())) {
            try {
                this.payloadIndexWriter.writeReferenceEntry(itemId, referencePayloads.get(this.getPayloadId()));
            }
            catch (Exception ex) {
                // Any failure while writing the reference aborts the backup through the token
                // instead of reaching the caller.
                this.abortionToken.abort();
            }
        }
    }

    @Override
    public void entrySkipped(int baseItemId, int currentId) throws IOException {
        // The tracker records currentId only when baseItemId is in the base backup's missing list.
        this.missingEntryTracker.entrySkipped(baseItemId, currentId);
    }

    @Override
    public void writeEndOfEntries() throws IOException {
        // Both payloads are terminated before the tracker finishes, so a failure while writing the
        // missing list comes after both end-of-entries writes have been made.
        this.payloadContainerWriter.writeEndOfEntries();
        this.payloadIndexWriter.writeEndOfEntries();

        this.missingEntryTracker.finished();
    }

    @Override
    public void close() throws IOException {
        LOGGER.debug("Closing mount point payload writer.");

        try {
            // The index writer, the container writer and, if present, the global container service
            // are passed together to Closeables.close.
            List<Closeable> closeables = Lists.newArrayList(payloadIndexWriter, payloadContainerWriter);

            this.globalContainerService.ifPresent(closeables::add);

            Closeables.close(closeables);
        }
        catch(IOException ex) {
            if(this.type != MountPointPayloadEntryWriter.Type.LOCAL) {
                throw ex;
            }

            // The abort is raised only if the backup is neither already aborted nor cancelled. The
            // exception is then logged at debug level and not rethrown.
            if(!this.abortionToken.isAborted() && !this.cancellationToken.isCancelled()) {
                this.abortionToken.abort();
            }
            LOGGER.debug("Could not close payload writers", ex);
        }
    }
}
