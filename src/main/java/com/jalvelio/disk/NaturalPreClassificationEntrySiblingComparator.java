/*
 * Orders sibling scan entries first by the rank that ScanEntryOrderVisitor gives each entry kind,
 * then by name within the same rank.
 */
package com.jalvelio.disk;

import com.jalvelio.scan.ScanEntry;

import java.util.Comparator;

public class NaturalPreClassificationEntrySiblingComparator implements Comparator<ScanEntry> {

    public static final NaturalPreClassificationEntrySiblingComparator INSTANCE = new NaturalPreClassificationEntrySiblingComparator();

    private final ScanEntryOrderVisitor entryOrderVisitor;

    private NaturalPreClassificationEntrySiblingComparator() {
        this.entryOrderVisitor = ScanEntryOrderVisitor.INSTANCE;
    }

    @Override
    public int compare(final ScanEntry leftEntry, final ScanEntry rightEntry) {
        final int leftValue = leftEntry.accept(entryOrderVisitor);
        final int rightValue = rightEntry.accept(entryOrderVisitor);

        if (leftValue == rightValue) {
            // Entries of equal rank, such as two items or an item link and a node link, are
            // ordered by their names.
            return leftEntry.getPath().nameCompareTo(rightEntry.getPath());
        }

        // Ranks run from 0 to 6, so the subtraction cannot overflow; for example, an item (2)
        // against a node (4) gives -2, which puts the item first.
        return leftValue - rightValue;
    }

}
