package com.jalvelio.payload;

/**
 * An entry stored in another payload container, given by its id.
 */
public final class ReferenceResult extends PayloadEntryReaderResult {
    private final short containerId;

    public ReferenceResult(short containerId) {
        super(Type.REFERENCE);
        this.containerId = containerId;
    }

    public short getContainerId() {
        return containerId;
    }

    @Override
    public void accept(AbstractPayloadEntryReaderResultVisitor visitor) {
        visitor.visit(this);
    }
}
