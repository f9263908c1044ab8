package com.talrotro.volsnap;

/**
 * What reads a volume through a snapshot during a scan, e.g. a mounted LVM snapshot.
 */
public interface SnapshotClient {
}
