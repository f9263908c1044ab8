package com.talrotro.volsnap;

/**
 * The snapshots taken together for one scan, one per volume.
 */
public interface SnapshotSet {
}
