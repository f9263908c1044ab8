package com.jalvelio.ui.snapshot;

/**
 * Posted after the snapshot import settings were edited; the restore view reloads its backups.
 */
public class SnapshotImportChangeEvent {
}
