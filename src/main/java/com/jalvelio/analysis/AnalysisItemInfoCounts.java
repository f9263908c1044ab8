/*
 * A finished ranked list for one field.
 */
package com.jalvelio.analysis;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

class AnalysisItemInfoCounts<T extends AnalysisItemField<T>> {

    private final T field;
    private final List<AnalysisItemInfo> list;

    AnalysisItemInfoCounts(T field, List<AnalysisItemInfo> list) {
        this.field = field;
        this.list = list;
    }

    AnalysisItemInfoCounts<T> sum(AnalysisItemInfoCounts<T> other) {
        // mergeSorted expects both lists to be ordered by the field's comparator already, as lists
        // from AnalysisItemInfoSet are. The result keeps every entry of both, so the sizes add up.
        return new AnalysisItemInfoCounts<T>(field,
                ImmutableList.copyOf(Iterables.mergeSorted(ImmutableList.of(this.list, other.list), field.comparator())));
    }

    public List<AnalysisItemInfo> toList() {
        return list;
    }
}
