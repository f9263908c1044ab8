package com.jalvelio.payload;

/**
 * Visits payload reader results; every visit does nothing unless overridden.
 */
public abstract class AbstractPayloadEntryReaderResultVisitor {
    public void visit(EntryResult result) {
    }

    public void visit(ReferenceResult result) {
    }

    public void visit(ThumbprintResult result) {
    }

    public void visit(HeartbeatResult result) {
    }

    public void visit(PaddingResult result) {
    }

    public void visit(EndOfEntriesResult result) {
    }
}
