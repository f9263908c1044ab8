package com.jalvelio.service.stubs;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.TreePath;

import java.io.Closeable;
import java.io.IOException;
import java.util.Optional;

/**
 * Consumer of file system entries, providing means to store a new archive on the platform.
 */
interface ArchiveOutput extends AutoCloseable {

    /**
     * Accepts any mount path but stores nothing. Commit always returns empty, so no archive is
     * ever created.
     */
    ArchiveOutput EMPTY = new ArchiveOutput() {
        @Override
        public Mount createMount(TreePath path) {
            // Every path gets the same shared Mount.EMPTY. Sharing it is harmless because it holds
            // no state and its close does nothing.
            return Mount.EMPTY;
        }

        @Override
        public Optional<InterimArchive> commit() {
            return Optional.empty();
        }

        @Override
        public void close() {
        }
    };

    /**
     * Creates a {@link Mount} connected to this {@link ArchiveOutput}.
     *
     * @param path the mount path
     */
    Mount createMount(TreePath path) throws IOException;

    /**
     * Commits and creates an archive.
     */
    Optional<InterimArchive> commit();

    /**
     * Creates an output bound to one account and one storage server.
     */
    interface Factory {

        ArchiveOutput create(AccountCredentials credentials, StorageServer storageServer);
    }

    /**
     * Stores new mount in this {@link ArchiveOutput}.
     */
    interface Mount extends Closeable {

        /**
         * Discards every block it is given and keeps no state, so it can be reused across mounts
         * and closed any number of times.
         */
        Mount EMPTY = new Mount() {
            @Override
            public void addMountStart(MergeCalculation.MountStart mountStart) {
            }

            @Override
            public void addOldStub(MergeCalculation.OldStub oldStub) {
            }

            @Override
            public void addOfflineStub(MergeCalculation.OfflineStub offlineStub) {
            }

            @Override
            public void addModifiedStub(MergeCalculation.ModifiedStub modifiedStub) {
            }

            @Override
            public void addMismatchStub(MergeCalculation.MismatchStub mismatchStub) {
            }

            @Override
            public void addNewStub(MergeCalculation.NewStub newStub) {
            }

            @Override
            public void addRemovedStub(MergeCalculation.RemovedStub removedStub) {
            }

            @Override
            public void addNode(MergeCalculation.Node node) {
            }

            @Override
            public void addLink(MergeCalculation.Link link) {
            }

            @Override
            public void addNodeListingStart(MergeCalculation.NodeListingStart nodeListingStart) {
            }

            @Override
            public void addNodeListingEnd(MergeCalculation.NodeListingEnd nodeListingEnd) {
            }

            @Override
            public void addNodeEnd(MergeCalculation.NodeEnd nodeEnd) {
            }

            @Override
            public void addMountEnd(MergeCalculation.MountEnd mountEnd) {
            }

            // Closeable allows an IOException here, but this close never throws.
            @Override
            public void close() {
            }
        };

        /**
         * Writes out a mount start block to the file system index.
         *
         * @param mountStart File system index mount start block
         */
        void addMountStart(MergeCalculation.MountStart mountStart);

        /**
         * Writes out an old stub block to the file system index.
         *
         * @param oldStub File system index old stub block
         */
        void addOldStub(MergeCalculation.OldStub oldStub);

        /**
         * Writes out an offline stub block to the file system index.
         *
         * @param offlineStub File system index offline stub block
         */
        void addOfflineStub(MergeCalculation.OfflineStub offlineStub);

        /**
         * Writes out a modified stub block to the file system index.
         *
         * @param modifiedStub File system index modified stub block
         */
        void addModifiedStub(MergeCalculation.ModifiedStub modifiedStub);

        /**
         * Writes out a mismatch stub block to the file system index.
         *
         * @param mismatchStub File system index mismatch stub block
         */
        void addMismatchStub(MergeCalculation.MismatchStub mismatchStub);

        /**
         * Writes out a new stub block to the file system index.
         *
         * @param newStub File system index new stub block
         */
        void addNewStub(MergeCalculation.NewStub newStub);

        /**
         * Writes out a removed stub block to the file system index.
         *
         * @param removedStub File system index removed stub block
         */
        void addRemovedStub(MergeCalculation.RemovedStub removedStub);

        /**
         * Writes out a node block to the file system index.
         *
         * @param node File system index node block
         */
        void addNode(MergeCalculation.Node node);

        /**
         * Writes out a link block to the file system index.
         *
         * @param link File system index link block
         */
        void addLink(MergeCalculation.Link link);

        /**
         * Writes out a node listing start block to the file system index.
         *
         * @param nodeListingStart File system index node listing start block
         */
        void addNodeListingStart(MergeCalculation.NodeListingStart nodeListingStart);

        /**
         * Writes out a node listing end block to the file system index.
         *
         * @param nodeListingEnd File system index node listing end block
         */
        void addNodeListingEnd(MergeCalculation.NodeListingEnd nodeListingEnd);

        /**
         * Writes out a node end block to the file system index.
         *
         * @param nodeEnd File system index node end block
         */
        void addNodeEnd(MergeCalculation.NodeEnd nodeEnd);

        /**
         * Writes out a mount end block to the file system index.
         *
         * @param mountEnd File system index mount end block
         */
        void addMountEnd(MergeCalculation.MountEnd mountEnd);
    }

}
