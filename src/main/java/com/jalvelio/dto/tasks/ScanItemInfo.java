/*
 * Describes one scanned item: its path as an array of segments, its modified and accessed
 * instants, and its size. SizeCalcSuccess keeps these in its largestItems list.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.Instant;

public class ScanItemInfo {
    /**
     * Stored and returned as the same array reference, so a change a caller makes to the array
     * shows through this object.
     */
    private String[] path;
    private Instant dateModified;
    private Instant dateAccessed;
    private long size;

    public String[] getPath() {
        return path;
    }

    public void setPath(String[] path) {
        this.path = path;
    }

    public Instant getDateModified() {
        return dateModified;
    }

    public void setDateModified(Instant dateModified) {
        this.dateModified = dateModified;
    }

    public Instant getDateAccessed() {
        return dateAccessed;
    }

    public void setDateAccessed(Instant dateAccessed) {
        this.dateAccessed = dateAccessed;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /** The date the UI shows for an item: when it was last modified. */
    @JsonIgnore
    public Instant getDate() {
        // Returns dateModified, never dateAccessed; @JsonIgnore keeps this derived value out of
        // the JSON so the same date is not written twice.
        return dateModified;
    }
}
