package com.jalvelio.backup;

import com.google.common.base.Preconditions;

import java.util.Optional;
import java.util.UUID;

/**
 * The two VSS snapshots that change block tracking compares for a volume: the previous backup's,
 * if known, and the current backup's.
 */
public final class CbtVssSnapshotPair {
    private final Optional<UUID> from;
    private final UUID to;

    public CbtVssSnapshotPair(Optional<UUID> from, UUID to) {
        this.from = Preconditions.checkNotNull(from, "from");
        this.to = Preconditions.checkNotNull(to, "to");
    }

    /** The previous backup's snapshot. */
    public Optional<UUID> getFrom() {
        return from;
    }

    /** The current backup's snapshot. */
    public UUID getTo() {
        return to;
    }
}
