/*
 * Immutable record of one writer's reported status: its id, name, state and an int error code. The
 * class and instance UUIDs are not stored separately; they are read through the wrapped
 * VssWriterId.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.vss.VssWriterId;
import com.google.common.base.Preconditions;

import java.util.UUID;

public class VssWriterStatus {
    private final VssWriterId writerId;
    private final String writerName;
    private final VssWriterState writerState;
    private final int error;

    public VssWriterStatus(VssWriterId writerId,
            String writerName,
            VssWriterState writerState,
            int error){
        // A null id, name or state fails at once with a NullPointerException carrying the
        // argument's name; error has no range check.
        Preconditions.checkNotNull(writerId, "writerId");
        Preconditions.checkNotNull(writerName,"writerName");
        Preconditions.checkNotNull(writerState,"writerState");
        this.writerId = writerId;
        this.writerName = writerName;
        this.writerState = writerState;
        this.error = error;
    }

    public VssWriterId getWriterId() {
        return writerId;
    }
    public UUID getClassId() {
        return writerId.getClassId();
    }
    public UUID getInstanceId() {
        return writerId.getInstanceId();
    }
    public VssWriterState getWriterState() {
        return writerState;
    }
    public String getWriterName() {
        return writerName;
    }
    public int getError() {
        return error;
    }
}
