package com.jalvelio.vss.win32;

import com.jalvelio.vss.snapshot.VssSnapshot;

import java.util.Map;
import java.util.UUID;

/**
 * Snapshots that VSS deletes when the backup session ends, so nothing is recorded of them.
 */
class NonPersistentService implements VssPersistentService {

    @Override
    public VssSnapshotContext getWriterEnabledContext() {
        return VssSnapshotContext.BACKUP;
    }

    @Override
    public VssSnapshotContext getWriterDisabledContext() {
        return VssSnapshotContext.FILE_SHARE_BACKUP;
    }

    @Override
    public void store(UUID snapshotSetId, Map<String, VssSnapshot> snapshots) {
        // Session snapshots disappear with the session; there is nothing to clean up later.
    }

    @Override
    public boolean shouldClose() {
        // The session and its snapshots end with the client.
        return true;
    }
}
