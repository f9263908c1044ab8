/*
 * A heartbeat record of a payload: it carries no data, so the private constructor leaves INSTANCE
 * as its only value.
 */
package com.jalvelio.payload;

public final class HeartbeatResult extends PayloadEntryReaderResult {
    public static final HeartbeatResult INSTANCE = new HeartbeatResult();

    private HeartbeatResult() {
        super(Type.HEARTBEAT);
    }

    @Override
    public void accept(AbstractPayloadEntryReaderResultVisitor visitor) {
        visitor.visit(this);
    }
}
