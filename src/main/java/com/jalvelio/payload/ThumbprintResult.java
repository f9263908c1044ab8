/*
 * A payload record carrying one thumbprint; accept() hands it to the visitor's
 * visit(ThumbprintResult) overload, where getThumbprint() gives the value.
 */
package com.jalvelio.payload;

import com.jalvelio.common.Thumbprint;

public final class ThumbprintResult extends PayloadEntryReaderResult {
    private final Thumbprint thumbprint;

    public ThumbprintResult(Thumbprint thumbprint) {
        super(Type.THUMBPRINT);
        this.thumbprint = thumbprint;
    }

    public Thumbprint getThumbprint() {
        return thumbprint;
    }

    @Override
    public void accept(AbstractPayloadEntryReaderResultVisitor visitor) {
        visitor.visit(this);
    }
}
