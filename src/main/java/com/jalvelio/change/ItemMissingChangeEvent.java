/*
 * Reports an item whose payload is absent from one or more channels, keeping the index record, the
 * scanned item and the set of affected channel ids. The two-argument constructor defaults the set
 * to the platform channel alone. Equality, hashing and toString cover all three fields.
 */
package com.jalvelio.change;

import com.jalvelio.backup.PayloadTypeId;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.scan.ScanItem;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class ItemMissingChangeEvent implements ChangeEvent {
    private final IndexItemCommonEntry indexItem;
    private final ScanItem scanItem;
    private final Set<PayloadTypeId> channelIds;

    /**
     * The item's payload is missing from the storage platform.
     */
    public ItemMissingChangeEvent(IndexItemCommonEntry indexItem, ScanItem scanItem) {
        // This is the same as calling the three-argument form with a one-element set holding
        // PLATFORM_ID, so both ways of building the event compare equal.
        this(indexItem, scanItem, ImmutableSet.of(PayloadTypeId.PLATFORM_ID));
    }

    /**
     * The item's payload is missing from the given channels.
     */
    public ItemMissingChangeEvent(IndexItemCommonEntry indexItem, ScanItem scanItem, Set<PayloadTypeId> channelIds) {
        if (indexItem == null)
            throw new IllegalArgumentException("indexItem null");
        if (scanItem == null)
            throw new IllegalArgumentException("scanItem null");

        this.indexItem = indexItem;
        this.scanItem = scanItem;
        // copyOf takes a snapshot, so later changes to the caller's set do not show up here. A
        // null set or a null element throws NullPointerException, and duplicate ids collapse.
        this.channelIds = ImmutableSet.copyOf(channelIds);
    }



    public IndexItemCommonEntry getIndexItem() {
        return indexItem;
    }

    public ScanItem getScanItem() {
        return scanItem;
    }

    /**
     * The stored set is immutable, so it is returned without a defensive copy.
     */
    public Set<PayloadTypeId> getChannelIds() {
        return channelIds;
    }

    @Override
    public void accept(ChangeEventVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ItemMissingChangeEvent that = (ItemMissingChangeEvent) o;

        if (!indexItem.equals(that.indexItem)) return false;
        // The channel set is part of equality, so the same item reported missing from different
        // channels gives distinct events.
        return scanItem.equals(that.scanItem) && channelIds.equals(that.channelIds);
    }

    @Override
    public int hashCode() {
        int result = indexItem.hashCode();
        result = 31 * result + scanItem.hashCode();
        result = 31 * result + channelIds.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ItemMissingChangeEvent{" +
                "indexItem=" + indexItem +
                ", scanItem=" + scanItem +
                ", channelIds=" + channelIds +
                '}';
    }
}
