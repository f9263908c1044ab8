/*
 * Defines the four ranking fields as shared constants: entry count, item count, child node count
 * and disk usage. Each field supplies a comparator on one AnalysisNodeInfo value, an empty counts
 * holder and a bounded set. The self-referencing type parameter ties each counts holder and set to
 * its field type. Because of this, sums can only combine holders of the same field, and the
 * compiler checks that.
 */
package com.jalvelio.analysis;

import java.util.Collections;
import java.util.Comparator;

interface AnalysisNodeField<T extends AnalysisNodeField<T>>
{
    /**
     * Fields of an interface are implicitly public, static and final, so these four instances are
     * shared by every caller.
     */
    public static final ENTRY_COUNT ENTRY_COUNT = new ENTRY_COUNT();
    public static final ITEM_COUNT ITEM_COUNT = new ITEM_COUNT();
    public static final NODE_COUNT NODE_COUNT = new NODE_COUNT();
    public static final DISK_USAGE DISK_USAGE = new DISK_USAGE();

    /**
     * The comparator orders nodes ascending by a single value. Nodes with equal values compare as
     * equal, so a TreeSet built on this comparator alone would keep only one of them.
     */
    Comparator<? super AnalysisNodeInfo> comparator();
    /**
     * Returns a counts holder tagged with this field and holding an empty list. It is used as the
     * starting value before any sums.
     */
    AnalysisNodeInfoCounts<T> emptyList();
    /**
     * maxSize caps how many nodes the returned set keeps. Each call creates a new set.
     */
    AnalysisNodeInfoSet<T> newSet(int maxSize);

    public static class ENTRY_COUNT implements AnalysisNodeField<ENTRY_COUNT>
    {
        /**
         * Entry count is items plus child nodes. Comparator.comparing boxes the long into a Long
         * and uses its natural ascending order.
         */
        public Comparator<? super AnalysisNodeInfo> comparator()
            { return Comparator.comparing(AnalysisNodeInfo::getEntryCount); }

        @Override
        public AnalysisNodeInfoCounts<ENTRY_COUNT> emptyList()
            { return new AnalysisNodeInfoCounts<>(this, Collections.emptyList()); }

        public AnalysisNodeInfoSet<ENTRY_COUNT> newSet(int maxSize)
            { return new AnalysisNodeInfoSet<>(maxSize, this); }
    }

    public static class ITEM_COUNT implements AnalysisNodeField<ITEM_COUNT>
    {
        public Comparator<? super AnalysisNodeInfo> comparator()
            { return Comparator.comparing(AnalysisNodeInfo::getItemCount); }

        @Override
        public AnalysisNodeInfoCounts<ITEM_COUNT> emptyList()
            { return new AnalysisNodeInfoCounts<>(this, Collections.emptyList()); }

        public AnalysisNodeInfoSet<ITEM_COUNT> newSet(int maxSize)
            { return new AnalysisNodeInfoSet<>(maxSize, this); }
    }

    public static class NODE_COUNT implements AnalysisNodeField<NODE_COUNT>
    {
        public Comparator<? super AnalysisNodeInfo> comparator()
            { return Comparator.comparing(AnalysisNodeInfo::getNodeCount); }

        @Override
        public AnalysisNodeInfoCounts<NODE_COUNT> emptyList()
            { return new AnalysisNodeInfoCounts<>(this, Collections.emptyList()); }

        public AnalysisNodeInfoSet<NODE_COUNT> newSet(int maxSize)
            { return new AnalysisNodeInfoSet<>(maxSize, this); }
    }

    public static class DISK_USAGE implements AnalysisNodeField<DISK_USAGE>
    {
        /**
         * Disk usage is the total size of the node's direct child items.
         */
        public Comparator<? super AnalysisNodeInfo> comparator()
            { return Comparator.comparing(AnalysisNodeInfo::getDiskUsage); }

        @Override
        public AnalysisNodeInfoCounts<DISK_USAGE> emptyList()
            { return new AnalysisNodeInfoCounts<>(this, Collections.emptyList()); }

        public AnalysisNodeInfoSet<DISK_USAGE> newSet(int maxSize)
            { return new AnalysisNodeInfoSet<>(maxSize, this); }
    }
}
