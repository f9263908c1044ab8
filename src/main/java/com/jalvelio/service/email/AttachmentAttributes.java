package com.jalvelio.service.email;

import com.jalvelio.dto.email.AttachmentType;

/**
 * One attachment of a notification as shown in its template: what was attached and whether
 * attaching it succeeded.
 */
public class AttachmentAttributes {
    private final AttachmentType type;
    private final boolean succeeded;

    public AttachmentAttributes(AttachmentType type, boolean succeeded) {
        this.type = type;
        this.succeeded = succeeded;
    }

    public AttachmentType getType() {
        return type;
    }

    public boolean isSucceeded() {
        return succeeded;
    }
}
