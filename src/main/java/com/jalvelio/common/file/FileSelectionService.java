package com.jalvelio.common.file;

import com.jalvelio.disk.StorageSystem;

import java.util.Optional;

/**
 * A feature that adds file selections to backups and size calculations; empty where it has
 * nothing to add for the storage system.
 */
public interface FileSelectionService {

    Optional<FileSelectionEditorService> snapForBackup(StorageSystem storageSystem);

    Optional<FileSelectionEditorService> snapForSize(StorageSystem storageSystem);
}
