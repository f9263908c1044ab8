package com.jalvelio.vss;

import com.jalvelio.common.issue.IssueHandler;

import java.util.List;
import java.util.UUID;

/**
 * Queries and removes shadow copies outside a backup set.
 */
public interface SnapshotServicesFacade {

    /**
     * Deletes the given snapshot sets.
     *
     * @return the ids of the sets that were deleted, in input order
     */
    List<UUID> removeSnapshots(List<UUID> snapshotSetIds);

    boolean snapshotExists(UUID snapshotId);

    @FunctionalInterface
    interface Factory {
        /**
         * For platforms without shadow copies: every call on the services it creates fails.
         */
        Factory NA = issueHandler -> new SnapshotServicesFacade() {
            @Override
            public List<UUID> removeSnapshots(List<UUID> snapshotSetIds) {
                throw new UnsupportedOperationException("Snapshots are not supported");
            }

            @Override
            public boolean snapshotExists(UUID snapshotId) {
                throw new UnsupportedOperationException("Snapshots are not supported");
            }
        };

        SnapshotServicesFacade createSnapshotServices(IssueHandler issueHandler);
    }
}
