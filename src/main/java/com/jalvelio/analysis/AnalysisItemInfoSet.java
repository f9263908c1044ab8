package com.jalvelio.analysis;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import java.util.Comparator;
import java.util.TreeSet;

/**
 * Bounded top-N set, kept ascending by the field's comparator.
 */
class AnalysisItemInfoSet<T extends AnalysisItemField<T>> {

    private final int maxSize;
    private final TreeSet<AnalysisItemInfo> set;
    private final T field;
    private final Comparator<? super AnalysisItemInfo> comparator;

    AnalysisItemInfoSet(int maxSize, T field) {
        this.field = field;
        Preconditions.checkArgument(maxSize >= 0, "maxSize must be non-negative");
        this.maxSize = maxSize;
        this.comparator = field.comparator();
        // A TreeSet treats entries that compare equal as duplicates, so entries with the same size
        // or timestamp are told apart by an arbitrary but consistent identity order.
        set = new TreeSet<>(comparator.thenComparing(Ordering.arbitrary()));
    }

    public void add(AnalysisItemInfo entry) {
        // Below capacity every entry is added.
        if (set.size() < maxSize) {
            set.add(entry);
            return;
        }
        if (maxSize == 0)
            return;

        AnalysisItemInfo first = set.first();

        // At capacity, an entry that is not above the current minimum is dropped, ties included.
        if (comparator.compare(entry, first) <= 0)
            return;

        // For example, with maxSize 2 holding 5 and 9, adding 7 evicts 5 and leaves 7 and 9, while
        // adding 5 changes nothing.
        set.remove(first);
        set.add(entry);
    }

    AnalysisItemInfoCounts<T> toCounts() {
        return new AnalysisItemInfoCounts<>(field, ImmutableList.copyOf(set));
    }
}
