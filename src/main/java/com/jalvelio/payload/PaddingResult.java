/*
 * A padding record of a payload: it carries no data, so INSTANCE is its only value.
 */
package com.jalvelio.payload;

public final class PaddingResult extends PayloadEntryReaderResult {
    public static final PaddingResult INSTANCE = new PaddingResult();

    private PaddingResult() {
        super(Type.PADDING);
    }

    @Override
    public void accept(AbstractPayloadEntryReaderResultVisitor visitor) {
        visitor.visit(this);
    }
}
