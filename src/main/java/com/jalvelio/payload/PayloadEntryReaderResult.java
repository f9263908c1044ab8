/*
 * Each record kind is a subclass fixed to one Type; callers either switch on getType() or pass a
 * visitor to accept(), which calls the matching visit overload.
 */
package com.jalvelio.payload;

/**
 * What reading one record of a payload gives.
 */
public abstract class PayloadEntryReaderResult {
    public enum Type {
        ENTRY,
        REFERENCE,
        THUMBPRINT,
        HEARTBEAT,
        PADDING,
        END_OF_ENTRIES
    }

    private final Type type;

    PayloadEntryReaderResult(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public abstract void accept(AbstractPayloadEntryReaderResultVisitor visitor);
}
