/*
 * Orders an index entry against a scan entry for the merge in ChangeEventIterator. A visitor first
 * maps each entry to a type rank: item 1, link 2, node 4, and a shared rank 8 for all node
 * markers. Differing ranks decide the order on their own, regardless of path. Equal ranks fall
 * back to path order, except that for markers an ancestor relation between the two paths overrides
 * it.
 */
package com.jalvelio.backup;

import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.index.IntegerIndexEntryVisitor;
import com.jalvelio.scan.IntegerScanEntryVisitor;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanItemLink;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;

final class EntryPairComparator {
    private static final int ERROR_TYPE=0;
    private static final int ITEM_TYPE=1;
    private static final int LINK_TYPE=2;
    private static final int NODE_TYPE=4;
    private static final int NODE_MARKER=8;

    /**
     * Neither visitor holds state, so one static instance of each serves all calls.
     */
    private static final ValueIndexEntryVisitor indexEntryVisitor=new ValueIndexEntryVisitor();
    private static final ValueScanEntryVisitor scanEntryVisitor=new ValueScanEntryVisitor();

    /**
     * Compares two adjacent {@link IndexEntry} and {@link ScanEntry}.
     * @return a negative value if the index entry is earlier in the change event stream, 0 if the entries have equivalent path and type, and a positive value otherwise.
     */
    int compare(IndexEntry indexEntry, ScanEntry scanEntry) {
        int indexTypeValue=indexEntry.accept(indexEntryVisitor);
        int scanTypeValue=scanEntry.accept(scanEntryVisitor);
        // Example: an index item (1) against a scan node (4) gives -3, so the index entry is
        // consumed first even if its path would sort later.
        int comparison=indexTypeValue-scanTypeValue;
        if(comparison==0) {
            //for node markers, a descendant path comes before its ancestor
            if(indexTypeValue==NODE_MARKER) {
                if(scanEntry.getPath().isAncestorOf(indexEntry.getPath())) return -1;
                if(indexEntry.getPath().isAncestorOf(scanEntry.getPath())) return 1;
            }
            // Equal rank and equal path return 0, which the merge treats as the same entry present
            // in both streams.
            return indexEntry.getPath().compareTo(scanEntry.getPath());
        }
        return comparison;
    }

    /**
     * The three index marker kinds (listing start, listing end, node end) share one rank, so among
     * markers only the paths decide the order.
     */
    private static final class ValueIndexEntryVisitor implements IntegerIndexEntryVisitor {

        @Override
        public int visit(IndexItemCommonEntry entry) {
            return ITEM_TYPE;
        }

        @Override
        public int visit(IndexLinkCommonEntry entry) {
            return LINK_TYPE;
        }

        @Override
        public int visit(IndexNodeCommonEntry entry) {
            return NODE_TYPE;
        }

        @Override
        public int visit(IndexNodeListingStartMarkerEntry entry) {
            return NODE_MARKER;
        }

        @Override
        public int visit(IndexNodeListingEndMarkerEntry entry) {
            return NODE_MARKER;
        }

        @Override
        public int visit(IndexNodeEndMarkerEntry entry) {
            return NODE_MARKER;
        }
    }

    private static final class ValueScanEntryVisitor implements IntegerScanEntryVisitor {

        @Override
        public int visit(ScanError entry) {
            // Scan errors have no rank; compare must never receive a ScanError, or it throws
            // IllegalStateException.
            throw new IllegalStateException("scan error");
        }

        @Override
        public int visit(ScanItem entry) {
            return ITEM_TYPE;
        }

        @Override
        public int visit(ScanItemLink entry) {
            return LINK_TYPE;
        }

        /**
         * Links to nodes and links to items both rank as links, matching IndexLinkCommonEntry on
         * the index side.
         */
        @Override
        public int visit(ScanNodeLink entry) {
            return LINK_TYPE;
        }

        @Override
        public int visit(ScanNode entry) {
            return NODE_TYPE;
        }

        @Override
        public int visit(ScanNodeListingStart entry) {
            return NODE_MARKER;
        }

        @Override
        public int visit(ScanNodeListingEnd entry) {
            return NODE_MARKER;
        }

        @Override
        public int visit(ScanNodeEnd entry) {
            return NODE_MARKER;
        }
    }
}
