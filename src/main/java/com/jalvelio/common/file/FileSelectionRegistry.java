/*
 * Holds a fixed list of file selection services and, for a storage system, asks each one for an
 * editor for a backup or for a size calculation.
 */
package com.jalvelio.common.file;

import com.jalvelio.disk.StorageSystem;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The file selection services, asked for their editors when a backup or size calculation starts.
 */
public class FileSelectionRegistry {

    private final List<FileSelectionService> services;

    public FileSelectionRegistry(List<FileSelectionService> services) {
        // Copies the list, so later changes to the caller's list don't change which services are
        // asked.
        this.services = ImmutableList.copyOf(services);
    }

    public List<FileSelectionEditorService> snapBackupServices(StorageSystem storageSystem) {
        return snap(service -> service.snapForBackup(storageSystem));
    }

    public List<FileSelectionEditorService> snapSizeServices(StorageSystem storageSystem) {
        return snap(service -> service.snapForSize(storageSystem));
    }

    private List<FileSelectionEditorService> snap(Function<FileSelectionService, Optional<FileSelectionEditorService>> snap) {
        // Keeps the services' order and drops each empty answer: with three services, one of them
        // empty, two editors come back.
        return services.stream().map(snap).flatMap(Optional::stream).collect(Collectors.toList());
    }
}
