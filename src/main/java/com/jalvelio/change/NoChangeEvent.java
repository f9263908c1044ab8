/*
 * Pairs an index entry with the matching scan entry when nothing differs and dispatches to the
 * visitor's no-change overload. Typed public constructors allow only same-shaped pairs, such as
 * item with item or node end with node end, and all of them funnel into one private constructor.
 * Equality, hashing and toString are narrower than the fields suggest.
 */
package com.jalvelio.change;

import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanLink;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;
import com.google.common.base.Preconditions;

public class NoChangeEvent implements ChangeEvent {
    private final IndexEntry indexEntry;
    private final ScanEntry scanEntry;

    /**
     * Each constructor pairs an index kind with its matching scan kind, so mismatched pairs such
     * as an index node with a scan item fail to compile. The casts only select the private
     * overload.
     */
    public NoChangeEvent(IndexItemCommonEntry indexItem, ScanItem scanItem) {
        this((IndexEntry) indexItem, (ScanEntry) scanItem);
    }

    public NoChangeEvent(IndexNodeCommonEntry indexNode, ScanNode scanNode) {
        this((IndexEntry) indexNode, (ScanEntry) scanNode);
    }

    public NoChangeEvent(IndexLinkCommonEntry indexLink, ScanLink scanLink) {
        this((IndexEntry) indexLink, (ScanEntry) scanLink);
    }

    public NoChangeEvent(IndexNodeListingStartMarkerEntry indexNodeListingStart, ScanNodeListingStart scanNodeListingStart) {
        this((IndexEntry) indexNodeListingStart, (ScanEntry) scanNodeListingStart);
    }

    public NoChangeEvent(IndexNodeListingEndMarkerEntry indexNodeListingEnd, ScanNodeListingEnd scanNodeListingEnd) {
        this((IndexEntry) indexNodeListingEnd, (ScanEntry) scanNodeListingEnd);
    }

    public NoChangeEvent(IndexNodeEndMarkerEntry indexNodeEnd, ScanNodeEnd scanNodeEnd) {
        this((IndexEntry) indexNodeEnd, (ScanEntry) scanNodeEnd);
    }

    /**
     * A null on either side throws NullPointerException from Guava, and the message names the
     * offending side.
     */
    private NoChangeEvent(final IndexEntry indexEntry, final ScanEntry scanEntry) {
        Preconditions.checkNotNull(indexEntry, "indexEntry");
        Preconditions.checkNotNull(scanEntry, "scanEntry");
        this.indexEntry = indexEntry;
        this.scanEntry = scanEntry;
    }


    public IndexEntry getIndexEntry() {
        return indexEntry;
    }

    public ScanEntry getScanEntry() {
        return scanEntry;
    }

    @Override
    public void accept(ChangeEventVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Only the scan entry is compared. Two events with equal scan entries but different index
     * entries are therefore equal and collapse in sets.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NoChangeEvent that = (NoChangeEvent) o;

        return scanEntry.equals(that.scanEntry);
    }

    @Override
    public int hashCode() {
        // The hash likewise uses only the scan entry, keeping it consistent with equals.
        return scanEntry.hashCode();
    }

    /**
     * Only the two paths are printed, not the full entries as the other events do, so log lines
     * stay short.
     */
    @Override
    public String toString() {
        return "NoChangeEvent{" +
                "indexEntry=" + indexEntry.getPath() +
                ", scanEntry=" + scanEntry.getPath() +
                '}';
    }
}
