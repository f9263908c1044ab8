/*
 * Immutable size result holding node, item, link and error counts, a total size and a
 * largest-items list ordered by SizeAccumulator.LargestToSmallest. add merges two results into a
 * new one. It sums the counts and keeps the top entries of both largest-item lists.
 */
package com.jalvelio.size;

import com.jalvelio.common.TreePath;
import com.jalvelio.scan.ScanItem;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

public class SizeResult {

    public static final SizeResult EMPTY = new SizeResult(null, 0, 0, 0, 0, 0, Collections.emptyList());

    private final TreePath mountPoint;
    private final long nodeCount;
    private final long itemCount;
    private final long linkCount;
    private final long errorCount;
    private final long totalSize;
    private final Iterable<ScanItem> largestItems;

    public SizeResult(TreePath mountPoint, long nodeCount, long itemCount, long linkCount, long errorCount, long totalSize,
            Iterable<ScanItem> largestItems) {
        this.mountPoint = mountPoint;
        this.nodeCount = nodeCount;
        this.itemCount = itemCount;
        this.linkCount = linkCount;
        this.errorCount = errorCount;
        this.totalSize = totalSize;
        this.largestItems = largestItems;
    }

    public long getNodeCount() {
        return nodeCount;
    }

    public long getItemCount() {
        return itemCount;
    }

    public long getLinkCount() {
        return linkCount;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public long getTotalSize() {
        return totalSize;
    }
    
    public Iterable<ScanItem> getLargestItems() {
        // Callers get a read-only view of the stored iterable.
        return Iterables.unmodifiableIterable(largestItems);
    }
    
    public SizeResult add(SizeResult other, int largestItemCount) {
        // The mount point is kept only when both sides agree; otherwise it becomes null.
        // Iterables.mergeSorted expects each input already sorted by LargestToSmallest, and the
        // merged, limited list is a lazy view. Merging lists ranked [9, 5] and [7, 6, 1] with a
        // limit of 3 yields [9, 7, 6].
        return new SizeResult(Objects.equals(mountPoint, other.mountPoint) ? mountPoint : null,
                nodeCount + other.getNodeCount(),
                itemCount + other.getItemCount(), linkCount + other.getLinkCount(),
                errorCount + other.getErrorCount(), totalSize  + other.getTotalSize(),
                Iterables.limit(Iterables.mergeSorted(Arrays.asList(largestItems, other.largestItems),
                        SizeAccumulator.LargestToSmallest), largestItemCount));
    }
}
