package com.jalvelio.payload;

import com.google.common.base.Preconditions;

/**
 * A payload entry, to be read through its reader before the next record.
 */
public final class EntryResult extends PayloadEntryReaderResult {
    private final PayloadEntryReader reader;

    public EntryResult(PayloadEntryReader reader) {
        super(Type.ENTRY);
        this.reader = Preconditions.checkNotNull(reader, "reader");
    }

    public PayloadEntryReader getReader() {
        return reader;
    }

    @Override
    public void accept(AbstractPayloadEntryReaderResultVisitor visitor) {
        visitor.visit(this);
    }
}
