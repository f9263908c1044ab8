/*
 * Ranking rules for scanned items: LARGEST orders by size and MOST_RECENTLY_MODIFIED by
 * last-modified value, and each also builds empty counts and bounded sets for itself. The
 * self-referencing type parameter ties each set and counts object to one field type, so
 * AnalysisItemInfoCounts.sum cannot combine lists ranked by different fields.
 */
package com.jalvelio.analysis;

import java.util.Collections;
import java.util.Comparator;

interface AnalysisItemField<T extends AnalysisItemField<T>> {
    LARGEST LARGEST = new LARGEST();
    MOST_RECENTLY_MODIFIED MOST_RECENTLY_MODIFIED = new MOST_RECENTLY_MODIFIED();

    Comparator<? super AnalysisItemInfo> comparator();

    AnalysisItemInfoCounts<T> emptyList();

    AnalysisItemInfoSet<T> newSet(int maxSize);

    class LARGEST implements AnalysisItemField<LARGEST> {
        @Override
        public Comparator<? super AnalysisItemInfo> comparator() {
            // Ascending order puts the smallest item first, and that is the item
            // AnalysisItemInfoSet evicts when full.
            return Comparator.comparing(AnalysisItemInfo::getSize);
        }

        @Override
        public AnalysisItemInfoCounts<LARGEST> emptyList() {
            return new AnalysisItemInfoCounts<>(this, Collections.emptyList());
        }

        @Override
        public AnalysisItemInfoSet<LARGEST> newSet(int maxSize) {
            return new AnalysisItemInfoSet<>(maxSize, this);
        }
    }

    class MOST_RECENTLY_MODIFIED implements AnalysisItemField<MOST_RECENTLY_MODIFIED> {
        @Override
        public Comparator<? super AnalysisItemInfo> comparator() {
            // Oldest first, so a full set evicts the oldest entry.
            return Comparator.comparing(AnalysisItemInfo::getLastModified);
        }

        @Override
        public AnalysisItemInfoCounts<MOST_RECENTLY_MODIFIED> emptyList() {
            return new AnalysisItemInfoCounts<>(this, Collections.emptyList());
        }

        @Override
        public AnalysisItemInfoSet<MOST_RECENTLY_MODIFIED> newSet(int maxSize) {
            return new AnalysisItemInfoSet<>(maxSize, this);
        }
    }
}
