/*
 * Counts index entries that no longer exist in the scan as removed selection statistics. For each
 * item, link or node it records the entry's path as the last path and then calls the matching
 * remove method on the shared accumulator; markers change nothing.
 */
package com.jalvelio.backup.statistics;

import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;

public class RemovedIndexEntryAccumulator implements IndexEntryVisitor {

    private final SelectionStatisticsAccumulator accumulator;

    public RemovedIndexEntryAccumulator(SelectionStatisticsAccumulator accumulator) {
        this.accumulator = accumulator;
    }

    @Override
    public void visit(IndexItemCommonEntry entry) {
        accumulator.setLastPath(entry.getPath());
        // The size comes from the index entry's thumbprint.
        accumulator.removeItem(entry.getThumbprint().getSize());
    }

    @Override
    public void visit(IndexLinkCommonEntry entry) {
        accumulator.setLastPath(entry.getPath());
        accumulator.removeLink();
    }

    @Override
    public void visit(IndexNodeCommonEntry entry) {
        accumulator.setLastPath(entry.getPath());
        accumulator.removeNode();
    }

    /**
     * Markers leave both the counts and the last path unchanged.
     */
    @Override
    public void visit(IndexNodeListingStartMarkerEntry entry) {}

    @Override
    public void visit(IndexNodeListingEndMarkerEntry entry) {}

    @Override
    public void visit(IndexNodeEndMarkerEntry entry) {}
}
