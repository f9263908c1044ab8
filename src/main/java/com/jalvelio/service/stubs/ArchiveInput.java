package com.jalvelio.service.stubs;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.ArchiveServer;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.TreePath;
import com.jalvelio.index.IndexEntryIterator;
import com.jalvelio.shared.progress.Progress;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Provides file system data to use as input in the file system backup operation.
 */
interface ArchiveInput extends AutoCloseable {

    /**
     * Has no mounts, and close does nothing, so it can be closed any number of times.
     */
    ArchiveInput EMPTY = new ArchiveInput() {
        @Override
        public List<Mount> getMounts() {
            return Collections.emptyList();
        }

        @Override
        public void close() {
        }
    };

    /**
     * Gets an ordered sequence of the mounts in this input.
     */
    List<? extends Mount> getMounts();

    /**
     * Redeclared without a throws clause, so callers need not catch the checked Exception declared
     * by AutoCloseable.
     */
    @Override
    void close();

    interface Factory {
        /**
         * Creates an archive input.
         *
         * @param credentials the backup plan account credentials
         * @param server the storage server
         * @param progressTracker a progress bar to monitor the operation
         * @return an archive input object
         */
        ArchiveInput create(AccountCredentials credentials, StorageServer server, Progress progressTracker);
    }

    interface ArchiveServerResolver {
        ArchiveServer resolveArchiveServer(StorageServer server);
    }

    /**
     * Resolves what entries are missing.
     */
    interface MissingResolver {
        /**
         * Resolves the entry ranges missing from an existing index.
         *
         * @param indexId id of the index to get missing entries from
         */
        RangeList getMissingFiles(UUID indexId);

        /**
         * Returns a new empty RangeList for every index id, so no entries are ever reported
         * missing.
         */
        MissingResolver EMPTY = (indexId) -> new RangeList();
    }

    /**
     * Represents a mount and the file systems entities to add to its index.
     */
    interface Mount extends AutoCloseable {
        /**
         * Keeps the given path but has no entries and nothing missing. Closing it does nothing.
         */
        static Mount empty(TreePath mountPath) {
            return new Mount() {
                @Override
                public TreePath getPath() {
                    return mountPath;
                }

                @Override
                public IndexEntryIterator getEntries() {
                    return IndexEntryIterator.EMPTY;
                }

                @Override
                public RangeList.Query getMissing() {
                    // A new RangeList is built on each call, so separate queries never share
                    // state.
                    return new RangeList().newSequentialQuery();
                }

                @Override
                public void close() {
                }
            };
        }

        /**
         * Gets the mount path.
         */
        TreePath getPath();

        /**
         * Gets the traversable file system entries list in the mount.
         */
        IndexEntryIterator getEntries();

        /**
         * Gets the query over the missing entries of the mount.
         */
        RangeList.Query getMissing();

        /**
         * Like ArchiveInput.close, this is redeclared without a checked exception.
         */
        @Override
        void close();
    }

    /**
     * Describes the mount index id, the path to its index file and its mount path.
     */
    interface MountInfo {
        /**
         * Gets the index id of this mount.
         */
        UUID getIndexId();

        /**
         * Gets the path to the corresponding index file.
         */
        Path getIndexPath();

        /**
         * Gets the tree path on the system corresponding to this mount.
         */
        TreePath getMountPath();
    }
}
