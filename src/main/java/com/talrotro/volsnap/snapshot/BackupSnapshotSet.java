package com.talrotro.volsnap.snapshot;

import com.talrotro.volsnap.SnapshotSet;

/**
 * The snapshot set of a backup on platforms without VSS; decorators such as the backup scripts
 * wrap it.
 */
public interface BackupSnapshotSet extends SnapshotSet {
}
