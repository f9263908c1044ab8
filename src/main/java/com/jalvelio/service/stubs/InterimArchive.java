/*
 * Describes an archive that is both readable as an ArchiveInput and writable through a
 * FinalMountOutput on each mount, and that upload turns into another ArchiveInput. Factory creates
 * one from credentials, a storage server and progress. The empty() builders give mounts with no
 * entries and outputs that discard every write.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.TreePath;
import com.jalvelio.index.IndexEntryIterator;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.shared.progress.Progress;

import java.util.List;

interface InterimArchive extends ArchiveInput, AutoCloseable {
    /**
     * The covariant return lets callers reach getFinalMountOutput without casting.
     */
    @Override
    List<? extends Mount> getMounts();

    ArchiveInput upload();

    interface Mount extends ArchiveInput.Mount, AutoCloseable {
        FinalMountOutput getFinalMountOutput();

        /**
         * Builds a mount with no entries whose close does nothing; each call to getMissing or
         * getFinalMountOutput builds a new object.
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
                    // Each call builds its query over a newly constructed RangeList, so no query
                    // state is shared between calls.
                    return new RangeList().newSequentialQuery();
                }

                @Override
                public FinalMountOutput getFinalMountOutput() {
                    return FinalMountOutput.empty();
                }

                @Override
                public void close() {
                }
            };
        }
    }

    /**
     * Has one write method per index entry kind, covering items, links, nodes, and the
     * listing-start, listing-end and node-end markers, plus removeItem for dropping an item.
     */
    interface FinalMountOutput {
        void removeItem(IndexItemCommonEntry entry);

        void writeItem(IndexItemCommonEntry entry);

        void writeLink(IndexLinkCommonEntry entry);

        void writeNode(IndexNodeCommonEntry entry);

        void writeNodeListingStart(IndexNodeListingStartMarkerEntry entry);

        void writeNodeListingEnd(IndexNodeListingEndMarkerEntry entry);

        void writeNodeEnd(IndexNodeEndMarkerEntry entry);

        /**
         * Every method ignores its entry, so anything written here is lost; a new instance is
         * returned on each call.
         */
        static FinalMountOutput empty() {
            return new FinalMountOutput() {
                @Override
                public void removeItem(IndexItemCommonEntry entry) {
                }

                @Override
                public void writeItem(IndexItemCommonEntry entry) {
                }

                @Override
                public void writeLink(IndexLinkCommonEntry entry) {
                }

                @Override
                public void writeNode(IndexNodeCommonEntry entry) {
                }

                @Override
                public void writeNodeListingStart(IndexNodeListingStartMarkerEntry entry) {
                }

                @Override
                public void writeNodeListingEnd(IndexNodeListingEndMarkerEntry entry) {
                }

                @Override
                public void writeNodeEnd(IndexNodeEndMarkerEntry entry) {
                }
            };
        }
    }

    interface Factory {
        InterimArchive create(AccountCredentials credentials, StorageServer storageServer, Progress progress);
    }
}
