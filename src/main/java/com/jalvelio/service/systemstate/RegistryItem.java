package com.jalvelio.service.systemstate;

import java.util.UUID;

/**
 * A restored registry hive file, put in place of the live hive when the restore is committed.
 */
interface RegistryItem {

    RegistryHive getHive();

    /**
     * Runs for every hive before any is committed.
     */
    void prepare(UUID restoreId);

    void commit(UUID restoreId);
}
