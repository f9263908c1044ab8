package com.jalvelio.ui.snapshot;

/**
 * This class is triggered when the Snapshot Export Dialog need to be disposed.
 * I.e. this class is an event sent from SnapshotExportView to SnapshotExportDialogContentView.
 */
class SnapshotExportDialogDisposeEvent {
}
