/*
 * Appends a change event to the tail of a shared deque for every scanned entry, in the order the
 * scan visits them. Items, nodes, links and the listing and node markers all become
 * AddedChangeEvent. Scan errors become ErrorChangeEvent with an empty first argument.
 */
package com.jalvelio.backup;

import com.jalvelio.change.AddedChangeEvent;
import com.jalvelio.change.ChangeEvent;
import com.jalvelio.change.ErrorChangeEvent;
import com.jalvelio.scan.ScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanItemLink;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;
import com.google.common.base.Preconditions;

import java.util.Deque;
import java.util.Optional;

final class AddedScanEntryVisitor implements ScanEntryVisitor {

  private final Deque<ChangeEvent> changeEvents;

  AddedScanEntryVisitor(Deque<ChangeEvent> changeEvents) {
    // A null deque fails at construction, not at the first visit.
    Preconditions.checkNotNull(changeEvents, "changeEvents");
    this.changeEvents = changeEvents;
  }

  public void visit(ScanItem scanItem) {
    changeEvents.add(new AddedChangeEvent(scanItem));
  }

  public void visit(ScanNode scanNode) {
    changeEvents.add(new AddedChangeEvent(scanNode));
  }

  public void visit(ScanItemLink scanItemLink) {
    changeEvents.add(new AddedChangeEvent(scanItemLink));
  }

  public void visit(ScanError scanError) {
    changeEvents.add(new ErrorChangeEvent(Optional.empty(), scanError));
  }

  public void visit(ScanNodeLink scanNodeLink) {
    changeEvents.add(new AddedChangeEvent(scanNodeLink));
  }

  /**
   * Listing and node markers are queued like entries. This keeps each start and end in the deque
   * between the entries they enclose.
   */
  public void visit(ScanNodeListingStart listingStart) {
    changeEvents.add(new AddedChangeEvent(listingStart));
  }

  public void visit(ScanNodeListingEnd listingEnd) {
    changeEvents.add(new AddedChangeEvent(listingEnd));
  }

  public void visit(ScanNodeEnd nodeEnd) {
    changeEvents.add(new AddedChangeEvent(nodeEnd));
  }

}
