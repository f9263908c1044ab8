package com.talrotro.volsnap.snapshot;

/**
 * Creates the snapshot sets of backups on platforms without VSS.
 */
public interface SnapshotSetFactory {
}
