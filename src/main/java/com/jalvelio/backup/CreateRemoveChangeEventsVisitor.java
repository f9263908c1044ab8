/*
 * Collects removal events into a deque that the caller owns and reads after the walk. The index
 * walker hands each stale entry to the visit overload for its kind. Every overload does the same
 * thing: it wraps the entry in a RemovedChangeEvent and appends it at the tail. The deque
 * therefore holds the events in the order the entries were visited.
 */
package com.jalvelio.backup;

import com.jalvelio.change.ChangeEvent;
import com.jalvelio.change.RemovedChangeEvent;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.google.common.base.Preconditions;

import java.util.Deque;

/**
 * Turns every index entry the scan no longer found into a removed event, appended in index order.
 */
final class CreateRemoveChangeEventsVisitor implements IndexEntryVisitor {
    /**
     * The visitor only appends to this deque; it never reads or clears it, so events from earlier
     * walks stay in place.
     */
    private final Deque<ChangeEvent> changeEvents;

    CreateRemoveChangeEventsVisitor(Deque<ChangeEvent> changeEvents) {
        this.changeEvents = Preconditions.checkNotNull(changeEvents, "changeEvents");
    }

    @Override
    public void visit(IndexItemCommonEntry entry) {
        changeEvents.add(new RemovedChangeEvent(entry));
    }

    @Override
    public void visit(IndexLinkCommonEntry entry) {
        changeEvents.add(new RemovedChangeEvent(entry));
    }

    @Override
    public void visit(IndexNodeCommonEntry entry) {
        changeEvents.add(new RemovedChangeEvent(entry));
    }

    /**
     * Marker entries get removal events just like content entries, so a removed node's listing
     * start, listing end and end markers leave the index along with its items, links and nodes.
     */
    @Override
    public void visit(IndexNodeListingStartMarkerEntry entry) {
        changeEvents.add(new RemovedChangeEvent(entry));
    }

    @Override
    public void visit(IndexNodeListingEndMarkerEntry entry) {
        changeEvents.add(new RemovedChangeEvent(entry));
    }

    @Override
    public void visit(IndexNodeEndMarkerEntry entry) {
        changeEvents.add(new RemovedChangeEvent(entry));
    }
}
