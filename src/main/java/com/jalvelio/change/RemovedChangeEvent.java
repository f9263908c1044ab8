/*
 * Wraps a single index entry with no scan side and dispatches to the visitor's removed overload,
 * mirroring the shape of AddedChangeEvent. Typed public constructors limit the accepted index
 * kinds, and a private constructor does the null check.
 */
package com.jalvelio.change;

import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;

public class RemovedChangeEvent implements ChangeEvent {
    private final IndexEntry indexEntry;

    /**
     * The accepted kinds are item, node, link, listing start and end markers, and node end. Each
     * cast only selects the private overload, so a null argument still reaches its check.
     */
    public RemovedChangeEvent(IndexItemCommonEntry itemEntry) {
        this((IndexEntry) itemEntry);
    }

    public RemovedChangeEvent(IndexNodeCommonEntry nodeEntry) {
        this((IndexEntry) nodeEntry);
    }

    public RemovedChangeEvent(IndexLinkCommonEntry indexLink) {
        this((IndexEntry) indexLink);
    }

    public RemovedChangeEvent(IndexNodeListingStartMarkerEntry indexNodeListingStart) {
        this((IndexEntry) indexNodeListingStart);
    }

    public RemovedChangeEvent(IndexNodeListingEndMarkerEntry indexNodeListingEnd) {
        this((IndexEntry) indexNodeListingEnd);
    }

    public RemovedChangeEvent(IndexNodeEndMarkerEntry indexNodeEnd) {
        this((IndexEntry) indexNodeEnd);
    }

    /**
     * A null entry throws IllegalArgumentException, the same choice AddedChangeEvent makes for its
     * scan side.
     */
    private RemovedChangeEvent(IndexEntry indexEntry) {
        if (indexEntry == null)
            throw new IllegalArgumentException("indexEntry null");

        this.indexEntry = indexEntry;
    }

    public IndexEntry getIndexEntry() {
        return indexEntry;
    }

    @Override
    public void accept(ChangeEventVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Equality and hash rest on the index entry alone, so two removals of equal entries count as
     * one event.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RemovedChangeEvent that = (RemovedChangeEvent) o;

        return indexEntry.equals(that.indexEntry);
    }

    @Override
    public int hashCode() {
        return indexEntry.hashCode();
    }

    /**
     * Unlike NoChangeEvent, this prints the whole entry rather than just its path.
     */
    @Override
    public String toString() {
        return "RemovedChangeEvent{" +
                "indexEntry=" + indexEntry +
                '}';
    }
}
