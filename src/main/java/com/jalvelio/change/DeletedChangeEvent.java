/*
 * Wraps one non-null scan entry and dispatches to the visitor's overload for deletions. Two events
 * are equal exactly when their entries are equal, so they can serve as set elements or map keys.
 */
package com.jalvelio.change;

import com.jalvelio.scan.ScanEntry;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * A scanned entry that is backed up and then deleted from its source.
 */
public class DeletedChangeEvent implements ChangeEvent {
    private final ScanEntry scanEntry;

    public DeletedChangeEvent(ScanEntry scanEntry) {
        this.scanEntry = Preconditions.checkNotNull(scanEntry, "scanEntry");
    }

    public ScanEntry getScanEntry() {
        return scanEntry;
    }

    @Override
    public void accept(ChangeEventVisitor visitor) {
        // Passing this as its exact type picks the visitor's DeletedChangeEvent overload.
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeletedChangeEvent && scanEntry.equals(((DeletedChangeEvent) o).scanEntry);
    }

    @Override
    public int hashCode() {
        return Objects.hash(scanEntry);
    }

    @Override
    public String toString() {
        return "DeletedChangeEvent{" + scanEntry + '}';
    }
}
