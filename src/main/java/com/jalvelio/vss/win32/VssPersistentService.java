package com.jalvelio.vss.win32;

import com.jalvelio.vss.snapshot.VssSnapshot;

import java.util.Map;
import java.util.UUID;

/**
 * Whether the snapshots of a client outlive its session: the contexts its backups run in, and what
 * is kept of a snapshot set once it is created.
 */
interface VssPersistentService {

    VssSnapshotContext getWriterEnabledContext();

    VssSnapshotContext getWriterDisabledContext();

    void store(UUID snapshotSetId, Map<String, VssSnapshot> snapshots);

    /**
     * Whether the client closes its backup components when it closes; closing them ends the
     * session and with it any snapshot that is not persistent.
     */
    boolean shouldClose();
}
