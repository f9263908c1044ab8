/*
 * Holds the index record and the freshly scanned state of one item for the visitor's data-change
 * overload. Both sides take part in equality and hashing.
 */
package com.jalvelio.change;

import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.scan.ScanItem;

public class ItemDataChangeEvent implements ChangeEvent {
    private final IndexItemCommonEntry indexItem;
    private final ScanItem scanItem;

    /**
     * Both sides are required, and either being null throws IllegalArgumentException. The meta
     * variant throws NullPointerException through Preconditions instead.
     */
    public ItemDataChangeEvent(IndexItemCommonEntry indexItem, ScanItem scanItem) {
        if (indexItem == null)
            throw new IllegalArgumentException("indexItem null");
        if (scanItem == null)
            throw new IllegalArgumentException("scanItem null");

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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ItemDataChangeEvent that = (ItemDataChangeEvent) o;

        if (!indexItem.equals(that.indexItem)) return false;
        return scanItem.equals(that.scanItem);
    }

    @Override
    public int hashCode() {
        // The index hash is folded with the scan hash using multiplier 31, which matches equals
        // because equals compares the same two fields.
        int result = indexItem.hashCode();
        result = 31 * result + scanItem.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ItemDataChangeEvent{" +
                "itemIndex=" + indexItem +
                ", scanItem=" + scanItem +
                '}';
    }
}
