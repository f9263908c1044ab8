/*
 * Collects the ScanError entries that the scan cursor yields right after a listing start into a
 * path-keyed map, then at that listing's end appends them to the change deque as ErrorChangeEvents
 * with no index entry. listingStart and listingEnd must alternate: listingStart requires the map
 * to be empty, and only listingEnd clears it. listingEnd also steps the index cursor past a
 * listing-end marker whose path equals the scan marker's path.
 */
package com.jalvelio.backup;

import com.jalvelio.change.ChangeEvent;
import com.jalvelio.change.ErrorChangeEvent;
import com.jalvelio.common.TreePath;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.google.common.base.Preconditions;

import java.util.Deque;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Processes scan errors adjusting scan and indexes cursors as needed.
 */
class ScanErrorProcessor {
    private final Deque<ChangeEvent> changeEvents;
    /**
     * Keyed by path, so a second error for the same path within one listing replaces the first.
     */
    private final Map<TreePath, ScanError> errors;
    private final Cursor<IndexEntry> indexCursor;
    private final Cursor<ScanEntry> scanCursor;

    ScanErrorProcessor(
            Deque<ChangeEvent> changeEvents,
            Map<TreePath, ScanError> errors,
            Cursor<IndexEntry> indexCursor,
            Cursor<ScanEntry> scanCursor
    ) {
        // Each null argument fails at construction with NullPointerException naming the parameter.
        Preconditions.checkNotNull(changeEvents, "changeEvents");
        Preconditions.checkNotNull(errors, "errors");
        Preconditions.checkNotNull(indexCursor, "indexCursor");
        Preconditions.checkNotNull(scanCursor, "scanCursor");

        this.changeEvents = changeEvents;
        this.errors = errors;
        this.indexCursor = indexCursor;
        this.scanCursor = scanCursor;
    }

    void listingStart() {
        // Throws IllegalStateException when errors from an earlier listing were never flushed by
        // listingEnd.
        Preconditions.checkState(errors.isEmpty(), "all errors should have been handled");

        // Consumes consecutive errors only; it stops at the first non-error entry, leaving the
        // scan cursor on it, or at the end of the scan.
        while (!scanCursor.isFinished()) {
            ScanEntry current = scanCursor.current();
            if (current instanceof ScanError) {
                ScanError scanError = (ScanError) current;
                errors.put(current.getPath(), scanError);
                scanCursor.advance();
            } else {
                break;
            }
        }
    }

    void listingEnd(ScanNodeListingEnd listingEnd) {
        // Advance the index cursor past a listing end marker matching this listing
        if (!indexCursor.isFinished()) {
            IndexEntry currentEntry = indexCursor.current();
            if (currentEntry instanceof IndexNodeListingEndMarkerEntry &&
                    currentEntry.getPath().equals(listingEnd.getPath())) {
                indexCursor.advance();
            }
        }

        // Events are appended in the map's iteration order, which depends on the Map
        // implementation passed in.
        changeEvents.addAll(errors.values().stream()
                .map(error -> new ErrorChangeEvent(Optional.<IndexEntry>empty(), error))
                .collect(Collectors.toList())
        );

        // Clearing here is what lets the next listingStart pass its precondition.
        errors.clear();
    }
}
