/*
 * Holds the index record and the scanned state of one link for the visitor's link-meta overload.
 * Equality and hash use both fields.
 */
package com.jalvelio.change;

import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.scan.ScanLink;
import com.google.common.base.Preconditions;

public class LinkMetaChangeEvent implements ChangeEvent {
    private final IndexLinkCommonEntry indexLink;
    private final ScanLink scanLink;

    /**
     * Null arguments throw NullPointerException via Guava, unlike the events that throw
     * IllegalArgumentException.
     */
    public LinkMetaChangeEvent(IndexLinkCommonEntry indexLink, ScanLink scanLink) {
        Preconditions.checkNotNull(indexLink, "indexLink");
        Preconditions.checkNotNull(scanLink, "scanLink");

        this.indexLink = indexLink;
        this.scanLink = scanLink;
    }


    public IndexLinkCommonEntry getIndexLink() {
        return indexLink;
    }

    public ScanLink getScanLink() {
        return scanLink;
    }

    @Override
    public void accept(ChangeEventVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LinkMetaChangeEvent that = (LinkMetaChangeEvent) o;

        // Both the index link and the scan link must match. Comparing the cheaper-to-reject index
        // side first is only an order and does not change the result.
        if (!indexLink.equals(that.indexLink)) return false;
        return scanLink.equals(that.scanLink);
    }

    @Override
    public int hashCode() {
        // The two field hashes are combined with multiplier 31, consistent with equals.
        int result = indexLink.hashCode();
        result = 31 * result + scanLink.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "LinkMetaChangeEvent{" +
                "indexLink=" + indexLink +
                ", scanLink=" + scanLink +
                '}';
    }
}
