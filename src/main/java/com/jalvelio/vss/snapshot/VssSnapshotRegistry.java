package com.jalvelio.vss.snapshot;

import java.util.Map;
import java.util.UUID;

/**
 * Remembers the persistent snapshot sets a job created, by the job's identifier, so that they can
 * be found and removed later.
 */
public interface VssSnapshotRegistry {

    /**
     * @param snapshotIds the snapshot id of each volume of the set, by volume name
     */
    void register(String identifier, UUID snapshotSetId, Map<String, UUID> snapshotIds);
}
