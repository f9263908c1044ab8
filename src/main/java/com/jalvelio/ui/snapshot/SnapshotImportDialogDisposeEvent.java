package com.jalvelio.ui.snapshot;

/**
 * Sent from SnapshotImportView to SnapshotImportDialogContentView when the import dialog is to be
 * disposed.
 */
class SnapshotImportDialogDisposeEvent {
}
