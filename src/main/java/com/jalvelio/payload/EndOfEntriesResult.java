/*
 * The payload record that ends the entries: it carries nothing but its type, so INSTANCE is its
 * only value.
 */
package com.jalvelio.payload;

public final class EndOfEntriesResult extends PayloadEntryReaderResult {
    public static final EndOfEntriesResult INSTANCE = new EndOfEntriesResult();

    private EndOfEntriesResult() {
        super(Type.END_OF_ENTRIES);
    }

    @Override
    public void accept(AbstractPayloadEntryReaderResultVisitor visitor) {
        visitor.visit(this);
    }
}
