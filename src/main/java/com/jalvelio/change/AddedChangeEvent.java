/*
 * Wraps a single scan entry that has no index side and hands itself to a ChangeEventVisitor
 * through accept. Typed public constructors limit which scan kinds can be wrapped, and each one
 * funnels into one private constructor that does the null check.
 */
package com.jalvelio.change;

import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanLink;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;

public class AddedChangeEvent implements ChangeEvent {
    private final ScanEntry scanEntry;

    /**
     * The public constructors accept only items, nodes, links, listing start and end markers, and
     * node ends. The cast only selects the private overload, so a null argument still reaches the
     * check there.
     */
    public AddedChangeEvent(ScanItem scanItem) {
        this((ScanEntry) scanItem);
    }

    public AddedChangeEvent(ScanNode scanNode) {
        this((ScanEntry) scanNode);
    }

    public AddedChangeEvent(ScanLink scanLink) {
        this((ScanEntry) scanLink);
    }

    public AddedChangeEvent(ScanNodeListingStart scanNodeListingStart) {
        this((ScanEntry) scanNodeListingStart);
    }

    public AddedChangeEvent(ScanNodeListingEnd scanNodeListingEnd) {
        this((ScanEntry) scanNodeListingEnd);
    }

    public AddedChangeEvent(ScanNodeEnd scanNodeEnd) {
        this((ScanEntry) scanNodeEnd);
    }

    /**
     * A null entry is rejected with IllegalArgumentException rather than NullPointerException.
     */
    private AddedChangeEvent(ScanEntry scanEntry) {
        if (scanEntry == null)
            throw new IllegalArgumentException("scanEntry null");
        
        this.scanEntry = scanEntry;
    }

    public ScanEntry getScanEntry() {
        return scanEntry;
    }

    @Override
    public void accept(ChangeEventVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Equality and hash follow the wrapped scan entry alone, so events built from equal entries
     * collapse into one in sets and maps.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AddedChangeEvent that = (AddedChangeEvent) o;

        return scanEntry.equals(that.scanEntry);
    }

    @Override
    public int hashCode() {
        return scanEntry.hashCode();
    }

    @Override
    public String toString() {
        return "AddedChangeEvent{" +
                "scanEntry=" + scanEntry +
                '}';
    }
}
