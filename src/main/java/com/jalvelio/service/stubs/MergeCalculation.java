package com.jalvelio.service.stubs;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.dto.stubs.ArchivingTaskOptionsModel;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merges a mount's files with the stubs its archive recorded and the data its backup holds, in
 * index order, and writes the blocks that yields to the new archive: the mount start, a stub block
 * for each stub kept, changed or given up and for each file stubbed now, and the mount end. A file
 * not recorded before is stubbed when the candidate selector picks it and the backup holds its
 * data as it is; a recorded stub is given up when the rehydration selector picks it.
 */
final class MergeCalculation {
    private static final Logger LOGGER = LoggerFactory.getLogger(MergeCalculation.class);

    /**
     * The order of an index: by parent path, then by name.
     */
    private static final Comparator<TreePath> INDEX_ORDER = Comparator
            .comparing((TreePath path) -> path.getParent().orElseThrow(IllegalStateException::new))
            .thenComparing((left, right) -> left.nameCompareTo(right));

    private final StubMount mount;
    private final ArchivingTaskOptionsModel options;
    private final UUID hydrationId;
    private final ItemStubControl stubControl;
    private final IssueHandler issueHandler;
    private final CancellationToken cancellationToken;
    private int newStubs;
    private long freedBytes;

    MergeCalculation(StubMount mount, ArchivingTaskOptionsModel options, UUID hydrationId,
                     ItemStubControl stubControl, IssueHandler issueHandler, CancellationToken cancellationToken) {
        this.mount = mount;
        this.options = options;
        this.hydrationId = hydrationId;
        this.stubControl = stubControl;
        this.issueHandler = issueHandler;
        this.cancellationToken = cancellationToken;
    }

    void run() throws IOException {
        ArchiveOutput.Mount output = mount.getArchiveOutputMount();
        output.addMountStart(new MountStart(mount.getPath()));
        PeekingIterator<IndexItemCommonEntry> stubs =
                Iterators.peekingIterator(IndexBackupInput.items(mount.getArchiveInputMount().getEntries()));
        if (mount.getState() == StubMount.State.ONLINE) {
            Iterator<StorageInput.Entry> files = mount.getStorageInputMount().getEntries();
            while (files.hasNext()) {
                cancellationToken.check();
                StorageInput.Entry file = files.next();
                TreePath path = file.getItem().getPath();
                // A recorded stub that sorts before the file is gone from the mount.
                while (stubs.hasNext() && INDEX_ORDER.compare(stubs.peek().getPath(), path) < 0) {
                    output.addRemovedStub(new RemovedStub(stubs.next()));
                }
                if (stubs.hasNext() && INDEX_ORDER.compare(stubs.peek().getPath(), path) == 0) {
                    mergeStub(stubs.next(), file.getItem(), output);
                } else {
                    stubIfCandidate(file, output);
                }
            }
            stubs.forEachRemaining(stub -> output.addRemovedStub(new RemovedStub(stub)));
        } else {
            stubs.forEachRemaining(stub -> output.addOfflineStub(new OfflineStub(stub)));
        }
        output.addMountEnd(new MountEnd(mount.getPath()));
    }

    int getNewStubs() {
        return newStubs;
    }

    long getFreedBytes() {
        return freedBytes;
    }

    private void mergeStub(IndexItemCommonEntry stub, IndexItemCommonEntry item, ArchiveOutput.Mount output) {
        if (item.getLastModified() != stub.getLastModified()) {
            output.addModifiedStub(new ModifiedStub(item));
            return;
        }
        boolean foundInBackup = mount.getBackupInputMountItemFinderForRehydration()
                .find(stub.getPath(), stub.getLastModified(), stub.getThumbprint());
        if (mount.getRehydrateCandidateSelector().isCandidate(stub.getPath(), foundInBackup)) {
            output.addRemovedStub(new RemovedStub(stub));
        } else {
            output.addOldStub(new OldStub(stub));
        }
    }

    private void stubIfCandidate(StorageInput.Entry file, ArchiveOutput.Mount output) {
        IndexItemCommonEntry item = file.getItem();
        if (!options.isIdentifyNewStubs()
                || !mount.getStubCandidateSelector().isCandidate(item.getPath(), file.getLastAccessedInMillis())) {
            return;
        }
        Thumbprint thumbprint = mount.getBackupInputMountThumbprintFinderForStubbing()
                .find(item.getPath(), item.getLastModified());
        if (Thumbprint.NONE.equals(thumbprint)) {
            return;
        }
        LOGGER.debug("Stub candidate {}", file.getPhysicalPath());
        if (!options.isCreateNewStubs() || options.isDryRun()) {
            return;
        }
        try {
            freedBytes += stubControl.stub(file.getPhysicalPath(), hydrationId, item.getLastModified(), thumbprint);
            newStubs++;
            output.addNewStub(new NewStub(item.thumbprint(thumbprint)));
        } catch (IOException | RuntimeException e) {
            LOGGER.debug("Could not stub {}", file.getPhysicalPath(), e);
            issueHandler.handle(Issue.warning("stublet.could.not.stub.0.1", file.getPhysicalPath(), e.getMessage()));
        }
    }

    /**
     * A block holding one index entry.
     */
    abstract static class Block<E extends IndexEntry> {
        private final E entry;

        Block(E entry) {
            this.entry = Preconditions.checkNotNull(entry);
        }

        E getEntry() {
            return entry;
        }

        TreePath getPath() {
            return entry.getPath();
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "{" + entry.getPath() + "}";
        }
    }

    /**
     * A block marking the start or end of a mount.
     */
    abstract static class MountBlock {
        private final TreePath path;

        MountBlock(TreePath path) {
            this.path = Preconditions.checkNotNull(path);
        }

        TreePath getPath() {
            return path;
        }
    }

    static final class MountStart extends MountBlock {
        MountStart(TreePath path) {
            super(path);
        }
    }

    static final class MountEnd extends MountBlock {
        MountEnd(TreePath path) {
            super(path);
        }
    }

    /** A stub of an earlier archive still in place and unchanged. */
    static final class OldStub extends Block<IndexItemCommonEntry> {
        OldStub(IndexItemCommonEntry entry) {
            super(entry);
        }
    }

    /** A stub of an earlier archive on a mount that is offline. */
    static final class OfflineStub extends Block<IndexItemCommonEntry> {
        OfflineStub(IndexItemCommonEntry entry) {
            super(entry);
        }
    }

    /** A stub whose file was modified since it was stubbed. */
    static final class ModifiedStub extends Block<IndexItemCommonEntry> {
        ModifiedStub(IndexItemCommonEntry entry) {
            super(entry);
        }
    }

    /** A stub whose data no longer matches the archived copy. */
    static final class MismatchStub extends Block<IndexItemCommonEntry> {
        MismatchStub(IndexItemCommonEntry entry) {
            super(entry);
        }
    }

    /** A file stubbed by this run. */
    static final class NewStub extends Block<IndexItemCommonEntry> {
        NewStub(IndexItemCommonEntry entry) {
            super(entry);
        }
    }

    /** A stub of an earlier archive that is gone from the mount or was rehydrated. */
    static final class RemovedStub extends Block<IndexItemCommonEntry> {
        RemovedStub(IndexItemCommonEntry entry) {
            super(entry);
        }
    }

    static final class Node extends Block<IndexNodeCommonEntry> {
        Node(IndexNodeCommonEntry entry) {
            super(entry);
        }
    }

    static final class Link extends Block<IndexLinkCommonEntry> {
        Link(IndexLinkCommonEntry entry) {
            super(entry);
        }
    }

    static final class NodeListingStart extends Block<IndexNodeListingStartMarkerEntry> {
        NodeListingStart(IndexNodeListingStartMarkerEntry entry) {
            super(entry);
        }
    }

    static final class NodeListingEnd extends Block<IndexNodeListingEndMarkerEntry> {
        NodeListingEnd(IndexNodeListingEndMarkerEntry entry) {
            super(entry);
        }
    }

    static final class NodeEnd extends Block<IndexNodeEndMarkerEntry> {
        NodeEnd(IndexNodeEndMarkerEntry entry) {
            super(entry);
        }
    }
}
