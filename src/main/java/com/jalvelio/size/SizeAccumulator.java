/*
 * Collects statistics for one mount point: counts of nodes, items, links and errors, the total
 * item size, the last path seen, and optionally the largest items. toProgress takes a snapshot of
 * the running counts, and toResult also adds the largest items sorted from largest to smallest.
 * Node links are counted as nodes, while item links have their own counter and add no size.
 */
package com.jalvelio.size;

import com.jalvelio.StatisticsAccumulator;
import com.jalvelio.common.TreePath;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanErrorLogger;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanItemLink;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeLink;
import com.google.common.base.Preconditions;
import com.google.common.collect.MinMaxPriorityQueue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

class SizeAccumulator implements StatisticsAccumulator<SizeProgress, SizeResult> {

    private final MinMaxPriorityQueue<ScanItem> largestItems;
    private final ScanErrorLogger scanErrorLogger;
    private final TreePath mountPoint;
    private TreePath lastPath;
    private long nodeCount;
    private long itemCount;
    private long linkCount;
    private long errorCount;
    private long totalSize;
    /**
     * Reversed comparator, so the queue's "greatest" element is the smallest item and is the one
     * evicted at maximumSize. With a limit of 2 and sizes 5, 9 and 3 added, 3 is evicted and 9 and
     * 5 remain.
     */
    static final Comparator<ScanItem> LargestToSmallest = (o1, o2) -> Long.compare(o2.getSize(), o1.getSize());
    
    SizeAccumulator(TreePath mountPoint, int largestItemCount) {
        this(mountPoint, largestItemCount, null);
    }
    
    SizeAccumulator(TreePath mountPoint, int largestItemCount, ScanErrorLogger scanErrorLogger) {
        super();
        Preconditions.checkArgument(largestItemCount >= 0, "largestItemCount must be non-negative");
        this.mountPoint = mountPoint;
        // A limit of 0 creates no queue, and getSortedItems then returns an empty list.
        this.largestItems = largestItemCount == 0 ? null :
            MinMaxPriorityQueue.orderedBy(LargestToSmallest).maximumSize(largestItemCount).expectedSize(largestItemCount)
                    .create();
        this.scanErrorLogger = scanErrorLogger;
    }

    public void addItem(ScanItem item) {
        lastPath = item.getPath();
        ++itemCount;
        totalSize += item.getSize();
        if(largestItems != null) largestItems.add(item);
    }

    void addItemLink(ScanItemLink item) {
        lastPath = item.getPath();
        ++linkCount;
    }

    public void addNode(ScanNode node) {
        lastPath = node.getPath();
        ++nodeCount;
    }

    void addNodeLink(ScanNodeLink node) {
        lastPath = node.getPath();
        ++nodeCount;
    }

    void addError(ScanError error) {
        lastPath = error.getPath();
        ++errorCount;
        // The logger receives a new ScanError built from the same path, kind, exception and extra
        // data.
        if(scanErrorLogger != null) scanErrorLogger.accept(new ScanError(error.getPath(), error.getError(),
                error.getException(), error.getExtra()));
    }

    public void setLastPath(TreePath path) {
        this.lastPath = path;
    }

    private Iterable<ScanItem> getSortedItems() {
        if(largestItems == null) return Collections.emptyList();
        // toArray returns heap order, not sorted order, so the array is sorted with the queue's
        // own comparator, which puts the largest first.
        ScanItem[] items = largestItems.toArray(new ScanItem[largestItems.size()]);
        Arrays.sort(items, largestItems.comparator());
        return Arrays.asList(items);
    }

    @Override
    public SizeResult toResult() {
        return new SizeResult(mountPoint, nodeCount, itemCount, linkCount, errorCount, totalSize, getSortedItems());
    }

    @Override
    public SizeProgress toProgress() {
        return new SizeProgress(mountPoint, lastPath, nodeCount, itemCount, linkCount, errorCount, totalSize);
    }
}
