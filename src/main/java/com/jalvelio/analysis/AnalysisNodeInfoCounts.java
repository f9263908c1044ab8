/*
 * Pairs a ranking field with a list of nodes sorted by that field. sum combines two such lists
 * into one.
 */
package com.jalvelio.analysis;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

class AnalysisNodeInfoCounts<T extends AnalysisNodeField<T>>
{
    private final T field;
    private final List<AnalysisNodeInfo> list;

    AnalysisNodeInfoCounts(T field, List<AnalysisNodeInfo> list)
    {
        this.field = field;
        this.list = list;
    }

    /**
     * mergeSorted expects both inputs to be sorted by the same comparator. That holds because each
     * list comes from TreeSet iteration or an earlier merge. The merged view is copied into an
     * ImmutableList.
     */
    AnalysisNodeInfoCounts<T> sum(AnalysisNodeInfoCounts<T> other)
    {
        return new AnalysisNodeInfoCounts<T>(field,
            ImmutableList.copyOf(
                Iterables.mergeSorted(
                    ImmutableList.of(list, other.list),
                    field.comparator())));
    }

    public List<AnalysisNodeInfo> toList()
        { return list; }
}
