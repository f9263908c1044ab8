/*
 * Planning pass over the backup index. Each entry the filter accepts is counted into the selection
 * part of the shared RestoreAccumulator. An item is kept only if its thumbprint has a real hash:
 * items in an error state whose hash type is NONE are logged at debug level and dropped. Each kept
 * item adds its size to the selection and to this planner's totalSize, and adds its id to the
 * accumulator's range list. Nodes and links are counted with no size, and the listing and end
 * markers are ignored.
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

/**
 * Counts totals of nodes, items, links, and totalSize.
 */
class RestorePlanner implements IndexEntryVisitor
{
    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreProducer.class);

    private final Joiner joiner = Joiner.on(File.separator);
    private final BooleanIndexEntryVisitor filter;
    private final RestoreAccumulator statistics;
    /**
     * The range list the accumulator returns at construction. The id of every selected item is
     * added to it.
     */
    private final RangeList rangeList;
    /**
     * Sum of the thumbprint sizes of the items this planner has selected; it matches the sizes
     * passed to the selection's addItem.
     */
    private long totalSize = 0;

    RestorePlanner(BooleanIndexEntryVisitor filter, RestoreAccumulator statistics)
    {
        this.filter = filter;
        this.statistics = statistics;
        this.rangeList = statistics.getRangeList();
    }

    public long getTotalSize()
    {
        return totalSize;
    }

    public void visit(IndexItemCommonEntry item)
    {
        if (!filter.visit(item))
        {
            // Skip this item.
            return;
        }

        Thumbprint thumbprint = item.getThumbprint();
        // This switch only filters. An error state is dropped when the hash type is NONE; every
        // other state, and any error state with a real hash, goes on to the next switch.
        switch (item.getState())
        {
            default:
                break;

            case ADDED_SCAN_ERROR:
            case UNCHANGED_SCAN_ERROR:
            case CHANGED_PROCESS_ERROR:
            case ADDED_PROCESS_ERROR:
                if (thumbprint.getHash().getType() == HashType.NONE)
                {
                    LOGGER.debug("This item will not be restored {}", item.getPath().getFullPath(joiner));
                    return;
                } // else: The error is OK, this file is restorable
                break;
        }

        // A NONE hash in a state other than error still adds nothing here. A hash type not listed
        // below throws IllegalStateException, which ends the planning pass.
        switch (thumbprint.getHash().getType())
        {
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
                throw new IllegalStateException("unknown hash type: " + thumbprint.getHash().getType());
        }
    }

    /**
     * Each accepted link is counted through addNodeLink on the selection, with no size.
     */
    public void visit(IndexLinkCommonEntry link)
    {
        if (!filter.visit(link))
        {
            // Skip this node link.
            return;
        }

        statistics.getSelection().addNodeLink();
    }

    /**
     * Each accepted node is counted once, with no size.
     */
    public void visit(IndexNodeCommonEntry node)
    {
        if (!filter.visit(node))
        {
            // Skip this node.
            return;
        }

        statistics.getSelection().addNode();
    }

    @Override
    public void visit(IndexNodeListingStartMarkerEntry entry)
    {
        // No work needed.
    }

    @Override
    public void visit(IndexNodeListingEndMarkerEntry entry)
    {
        // No work needed.
    }

    @Override
    public void visit(IndexNodeEndMarkerEntry entry)
    {
        // No work needed.
    }
}
