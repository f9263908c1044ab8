/*
 * Wraps a map from backup set id to its backupset.xml file, keeping the map it is given without
 * copying it.
 */
package com.jalvelio.agentservice.selectionmodel;

import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Map;
import java.util.UUID;

class BackupSetListModel {
    private final Map<UUID, File> backupSetIdFileMap;

    BackupSetListModel(Map<UUID, File> backupSetIdFileMap) {
        this.backupSetIdFileMap = backupSetIdFileMap;
    }

    boolean containsById(UUID id) {
        return this.backupSetIdFileMap.containsKey(id);
    }

    /**
     * An unknown id fails with NullPointerException from checkNotNull; call containsById first to
     * avoid that.
     */
    File getFileById(UUID id) {
        File file = this.backupSetIdFileMap.get(id);
        Preconditions.checkNotNull(file, "unknown backup set id", new Object[]{id});
        return file;
    }
}
