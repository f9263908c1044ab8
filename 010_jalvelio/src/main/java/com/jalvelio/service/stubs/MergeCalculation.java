package com.jalvelio.service.stubs;

import com.jalvelio.common.TreePath;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.google.common.base.Preconditions;

/**
 * The blocks that merging a mount's files with its archive and backup yields, in index order: the
 * mount start, the nodes with their listings, links and stubs, and the mount end. A stub block
 * carries the file's index entry and tells what became of the stub.
 */
final class MergeCalculation {

    private MergeCalculation() {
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
