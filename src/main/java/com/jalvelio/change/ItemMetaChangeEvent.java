/*
 * Holds the index record and the scanned state of one item for the visitor's meta-change overload.
 * Equality and hash use both fields.
 */
package com.jalvelio.change;

import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.scan.ScanItem;
import com.google.common.base.Preconditions;

public class ItemMetaChangeEvent implements ChangeEvent {
    private final IndexItemCommonEntry indexItem;
    private final ScanItem scanItem;

    /**
     * Guava's checkNotNull throws NullPointerException with the given name as the message. Callers
     * therefore see a different exception type here than from the event constructors that throw
     * IllegalArgumentException.
     */
    public ItemMetaChangeEvent(IndexItemCommonEntry indexItem, ScanItem scanItem) {
        Preconditions.checkNotNull(indexItem, "indexItem");
        Preconditions.checkNotNull(scanItem, "scanItem");

        this.indexItem = indexItem;
        this.scanItem = scanItem;
    }



    public IndexItemCommonEntry getIndexItem() {
        return indexItem;
    }

    public ScanItem getScanItem() {
        return scanItem;
    }

    @Override
    public void accept(ChangeEventVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Two events are equal only when both the index record and the scanned item match, so the same
     * scan paired with a different index record counts as a distinct event.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ItemMetaChangeEvent that = (ItemMetaChangeEvent) o;

        if (!indexItem.equals(that.indexItem)) return false;
        return scanItem.equals(that.scanItem);
    }

    @Override
    public int hashCode() {
        int result = indexItem.hashCode();
        result = 31 * result + scanItem.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ItemMetaChangeEvent{" +
                "indexItem=" + indexItem +
                ", scanItem=" + scanItem +
                '}';
    }
}
