/*
 * Pairs a scan error with an optional index entry and dispatches itself to the visitor's error
 * overload. Equality and hash cover both fields.
 */
package com.jalvelio.change;

import com.jalvelio.index.IndexEntry;
import com.jalvelio.scan.ScanError;

import java.util.Optional;

public class ErrorChangeEvent implements ChangeEvent {
    private final Optional<IndexEntry> indexEntry;
    private final ScanError scanError;

    /**
     * An absent index entry must be passed as Optional.empty(). A null reference is rejected with
     * IllegalArgumentException, as is a null error.
     */
    public ErrorChangeEvent(Optional<IndexEntry> indexEntry, ScanError scanError) {
        if (indexEntry == null)
            throw new IllegalArgumentException("indexEntry null");
        if (scanError == null)
            throw new IllegalArgumentException("scanError null");

        this.indexEntry = indexEntry;
        this.scanError = scanError;
    }

    public Optional<IndexEntry> getIndexEntry() {
        return indexEntry;
    }

    public ScanError getScanError() {
        return scanError;
    }

    @Override
    public void accept(ChangeEventVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ErrorChangeEvent that = (ErrorChangeEvent) o;

        if (!scanError.equals(that.scanError)) return false;
        return indexEntry.equals(that.indexEntry);
    }

    @Override
    public int hashCode() {
        // The fields are combined with the usual multiplier of 31. An empty Optional hashes to 0,
        // so the result is then 31*0 plus the error's hash, which is just the error's hash.
        int result = indexEntry.hashCode();
        result = 31 * result + scanError.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ErrorChangeEvent{" +
                "indexEntry=" + indexEntry +
                ", scanError=" + scanError +
                '}';
    }
}
