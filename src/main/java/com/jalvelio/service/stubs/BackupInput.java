/*
 * Defines how backup contents are read: a closeable input lists mounts, and each mount gives its
 * path, a peekable stream of entries, and two finders, one for stubbing and one for rehydration.
 * EMPTY constants and empty() builders supply implementations that hold no data and whose close
 * does nothing. Rehydration finders combine with and, where ALL_FOUND leaves the other finder
 * unchanged and EMPTY makes the result always false.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.BackupServer;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.TreePath;
import com.jalvelio.shared.progress.Progress;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import java.util.Collections;
import java.util.List;

/**
 * close is redeclared without throws so try-with-resources users need not catch Exception.
 */
interface BackupInput extends AutoCloseable {
    List<Mount> getMounts();

    @Override
    void close();

    /**
     * Returns no mounts and its close does nothing; it holds no state, so the single shared
     * instance can be closed any number of times.
     */
    BackupInput EMPTY = new BackupInput() {
        @Override
        public List<BackupInput.Mount> getMounts() {
            return Collections.emptyList();
        }

        @Override
        public void close() {
        }
    };

    interface Factory {
        /**
         * Ignores credentials, server and progress and always returns BackupInput.EMPTY.
         */
        Factory EMPTY = (credentials, storageServer, progress) -> BackupInput.EMPTY;

        BackupInput create(AccountCredentials credentials, StorageServer storageServer, Progress progress);
    }

    /**
     * Entries come as a PeekingIterator so a consumer such as BackupInputMountItemFinder can look
     * at the next entry without consuming it.
     */
    interface Mount extends AutoCloseable, StubMount.BackupInputMountForStubbing,
            StubMount.BackupInputMountForRehydration {
        TreePath getPath();

        PeekingIterator<Entry> getEntries();

        @Override
        void close();

        @Override
        FinderForRehydration getFinderForRehydration();

        @Override
        FinderForStubbing getFinderForStubbing();

        /**
         * Each getEntries call gives a new empty iterator, and the finders are returned exactly as
         * passed, including null.
         */
        static Mount empty(TreePath mountPath,
                           FinderForStubbing finderForStubbing,
                           FinderForRehydration finderForRehydration) {
            return new Mount() {
                @Override
                public TreePath getPath() {
                    return mountPath;
                }

                @Override
                public PeekingIterator<Entry> getEntries() {
                    return Iterators.peekingIterator(Collections.<Entry>emptyIterator());
                }

                @Override
                public FinderForRehydration getFinderForRehydration() {
                    return finderForRehydration;
                }

                @Override
                public FinderForStubbing getFinderForStubbing() {
                    return finderForStubbing;
                }

                @Override
                public void close() {
                }
            };
        }

        /**
         * Adds a thumbprint and last-modified time to the path that BackupInputMountItemFinder
         * matches on.
         */
        interface Entry extends BackupInputMountItemFinder.Entry {
            @Override
            TreePath getPath();

            Thumbprint getThumbprint();

            long getLastModified();
        }

        interface FinderForStubbing {
            Thumbprint find(TreePath path, long lastModified);

            /**
             * Answers Thumbprint.NONE for every path and time.
             */
            FinderForStubbing EMPTY = (path, lastModified) -> Thumbprint.NONE;
        }

        interface FinderForRehydration {
            boolean find(TreePath path, long lastModified, final Thumbprint thumbprint);

            /**
             * Returns a finder that is true only when both are true; && short-circuits, so other
             * is not asked when this one returns false. Two cases skip the wrapper:
             * f.and(ALL_FOUND) returns f itself, and f.and(EMPTY) returns EMPTY.
             */
            default FinderForRehydration and(final FinderForRehydration other) {
                if (other == ALL_FOUND) {
                    return this;
                }
                if (other == EMPTY) {
                    return other;
                }

                final FinderForRehydration self = this;
                return (path, lastModified, thumbprint) -> {
                    return self.find(path, lastModified, thumbprint) && other.find(path, lastModified,
                            thumbprint);
                };
            }

            /**
             * Always true and the identity for and: ALL_FOUND.and(x) is x, and x.and(ALL_FOUND) is
             * x.
             */
            FinderForRehydration ALL_FOUND = new FinderForRehydration() {
                @Override
                public boolean find(final TreePath path, final long lastModified, final Thumbprint thumbprint) {
                    return true;
                }

                @Override
                public FinderForRehydration and(final FinderForRehydration other) {
                    return other;
                }
            };

            /**
             * Always false; and returns EMPTY from either side, so once EMPTY joins a chain, the
             * whole result is false.
             */
            FinderForRehydration EMPTY = new FinderForRehydration() {
                @Override
                public boolean find(final TreePath path, final long lastModified, final Thumbprint thumbprint) {
                    return false;
                }

                @Override
                public FinderForRehydration and(final FinderForRehydration other) {
                    return this;
                }
            };
        }
    }

    interface BackupServerResolver {
        BackupServer resolveBackupServer(StorageServer server);
    }
}
