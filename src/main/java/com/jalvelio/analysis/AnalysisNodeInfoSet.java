/*
 * Keeps at most maxSize nodes with the largest values of one field. The smallest kept node stays
 * at the front of the TreeSet, where each new node is tested against it once the set is full.
 */
package com.jalvelio.analysis;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import java.util.Comparator;
import java.util.TreeSet;

class AnalysisNodeInfoSet<T extends AnalysisNodeField<T>>
{
    private final int maxSize;
    private final TreeSet<AnalysisNodeInfo> set;
    private final T field;

    AnalysisNodeInfoSet(int maxSize, T field)
    {
        this.field = field;

        // A maxSize of 0 is allowed, and then add keeps nothing.
        Preconditions.checkArgument(maxSize >= 0, "maxSize must be non-negative");
        this.maxSize = maxSize;

        // Nodes with equal values are told apart by an arbitrary but consistent identity order, so
        // the set keeps them all.
        set = new TreeSet<>(field.comparator().thenComparing(Ordering.arbitrary()));
    }

    public void add(AnalysisNodeInfo entry)
    {
        if (set.size() < maxSize)
        {
            set.add(entry);
        }
        else if (maxSize > 0)
        {
            AnalysisNodeInfo first = set.first();
            Comparator<? super AnalysisNodeInfo> comparator = field.comparator();
            Preconditions.checkNotNull(comparator, "comparator required");
            // Once the set is full, a node equal to the current smallest is dropped, so nodes that
            // were kept earlier win ties. Example: with maxSize 2 and values {5, 8}, adding 5
            // changes nothing, while adding 6 replaces 5 and gives {6, 8}.
            if (comparator.compare(entry, first) <= 0)
            {
                // nothing to do
            }
            else
            {
                set.remove(first);
                set.add(entry);
            }
        }
    }

    AnalysisNodeInfoCounts<T> toCounts()
    {
        // The snapshot follows the set's order: ascending by field, with ties in the arbitrary
        // identity order.
        return new AnalysisNodeInfoCounts<T>(field, ImmutableList.copyOf(set));
    }
}
