package com.jalvelio.vss.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.vss.snapshot.VssSnapshot;
import com.jalvelio.vss.snapshot.VssSnapshotRegistry;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Snapshots that outlive the backup session; each created set is recorded in the registry under
 * the job's identifier so it can be removed later.
 */
class PersistentService implements VssPersistentService {
    private static final Logger LOGGER = LoggerFactory.getLogger(PersistentService.class);

    private final StringResource strRes;
    private final VssSnapshotRegistry registry;
    private final String identifier;

    PersistentService(StringResource strRes, VssSnapshotRegistry registry, String identifier) {
        this.strRes = strRes;
        this.registry = registry;
        this.identifier = identifier;
    }

    @Override
    public VssSnapshotContext getWriterEnabledContext() {
        return VssSnapshotContext.APP_ROLLBACK;
    }

    @Override
    public VssSnapshotContext getWriterDisabledContext() {
        return VssSnapshotContext.NAS_ROLLBACK;
    }

    @Override
    public void store(UUID snapshotSetId, Map<String, VssSnapshot> snapshots) {
        Map<String, UUID> snapshotIds = new LinkedHashMap<>();
        snapshots.forEach((volume, snapshot) -> snapshotIds.put(volume, snapshot.getId()));
        LOGGER.info(MessageFormat.format(strRes.getString("vss.snapshot.set.0.persisted.for.1"), snapshotSetId, identifier));
        registry.register(identifier, snapshotSetId, snapshotIds);
    }

    @Override
    public boolean shouldClose() {
        // The components stay open so the persistent snapshots are kept.
        return false;
    }
}
