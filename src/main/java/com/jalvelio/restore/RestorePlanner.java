/*
 * Walks index entries to measure what a restore will cover, without writing anything. For each
 * entry the filter accepts, it counts nodes, item links and node links in the selection
 * statistics. For each item with a hash, it adds the item's size to the statistics and to a
 * running total and records the item's id in the range list. Items that failed during scan or
 * processing and have no hash are logged and skipped. Marker entries are ignored. Read
 * getTotalSize after the walk.
 */
package com.jalvelio.restore;

import com.jalvelio.common.RangeList;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.index.BooleanIndexEntryVisitor;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.google.common.base.Joiner;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RestorePlanner implements IndexEntryVisitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreProducer.class);

    private final Joiner joiner = Joiner.on(File.separator);

    private final BooleanIndexEntryVisitor filter;
    private final RestoreAccumulator statistics;
    /**
     * Ids of counted items; the estimate constructor gives a new list that only this planner
     * holds, so those ids are discarded.
     */
    private final RangeList rangeList;

    /**
     * Sum of the thumbprint sizes of counted items, kept alongside the statistics.
     */
    private long totalSize = 0;

    /**
     * For an estimate, which needs the counts and sizes but not the ids of the items to restore.
     */
    RestorePlanner(BooleanIndexEntryVisitor filter, RestoreAccumulator statistics) {
        this(filter, statistics, new RangeList());
    }

    RestorePlanner(BooleanIndexEntryVisitor filter, RestoreAccumulator statistics, RangeList rangeList) {
        this.filter = filter;
        this.statistics = statistics;
        this.rangeList = rangeList;
    }

    public long getTotalSize() {
        return totalSize;
    }

    @Override
    public void visit(IndexItemCommonEntry item) {
        // early exit if path is excluded
        if (!filter.visit(item)) {
            return;
        }

        Thumbprint thumbprint = item.getThumbprint();

        // Only error states are checked here; an error item that still has a hash continues and is
        // counted like any other.
        switch (item.getState()) {
            case SCAN_ERROR:
            case PROCESS_ERROR:
                if (thumbprint.getHash().getType() == HashType.NONE) {
                    LOGGER.debug("This item will not be restored {}", item.getPath().getFullPath(joiner));
                    // nothing we can do if an error occurred during scanning or processing and we couldn't even calculate a hash
                    return;
                }
                break;
            default:
                break;
        }

        // An item with hash type NONE is neither counted nor listed, even without an error. For
        // example, an MD5 item of size 100 adds 100 to the selection and to totalSize, and its id
        // to rangeList.
        switch (thumbprint.getHash().getType()) {
            case NONE:
                break;
            case EMBEDDED:
            case MD5:
            case SHA256:
            case COMPOUND:
                long size = thumbprint.getSize();
                statistics.getSelection().addItem(size);

                totalSize += size;

                rangeList.add(item.getId());
                break;
            default:
                // A hash type not listed here throws, so each new HashType constant needs a case.
                throw new IllegalStateException("unknown hash type: " + thumbprint.getHash().getType());
        }


    }

    @Override
    public void visit(IndexLinkCommonEntry link) {
        // early exit if path is excluded
        if (!filter.visit(link)) {
            return;
        }

        // Links add only to counts, never to totalSize or rangeList.
        switch (link.getType()) {
            case ITEM:
                statistics.getSelection().addItemLink();
                break;
            case NODE:
                statistics.getSelection().addNodeLink();
                break;
            default:
                throw new IllegalStateException("unknown link type: " + link.getType());
        }
    }

    @Override
    public void visit(IndexNodeCommonEntry node) {
        // early exit if path is excluded
        if (!filter.visit(node)) {
            return;
        }

        statistics.getSelection().addNode();
    }

    /**
     * The three marker visits are no-ops, since markers carry nothing to count.
     */
    @Override
    public void visit(IndexNodeListingStartMarkerEntry entry) {

    }

    @Override
    public void visit(IndexNodeListingEndMarkerEntry entry) {

    }

    @Override
    public void visit(IndexNodeEndMarkerEntry entry) {

    }
}
